// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

// The one main scoreboard. An entry (a player name) is on at most one team at a time.
public class CraftScoreboard implements Scoreboard, ScoreboardManager {
    private final Map<String, CraftTeam> teams = new LinkedHashMap<>();

    @Override
    public Scoreboard getMainScoreboard() {
        return this;
    }

    @Override
    public synchronized Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        CraftTeam team = new CraftTeam(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public synchronized Team getEntryTeam(String entry) {
        for (CraftTeam team : teams.values()) {
            if (team.entries.contains(entry)) {
                return team;
            }
        }
        return null;
    }

    @Override
    public synchronized Set<Team> getTeams() {
        return new HashSet<>(teams.values());
    }

    public class CraftTeam implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private final Map<Option, OptionStatus> options = new LinkedHashMap<>();
        private boolean registered = true;

        CraftTeam(String name) {
            this.name = name;
        }

        private void check() {
            if (!registered) {
                throw new IllegalStateException("Unregistered scoreboard component");
            }
        }

        @Override
        public String getName() {
            check();
            return name;
        }

        @Override
        public void addEntry(String entry) {
            check();
            synchronized (CraftScoreboard.this) {
                teams.values().forEach(t -> t.entries.remove(entry));
                entries.add(entry);
            }
        }

        @Override
        public boolean removeEntry(String entry) {
            check();
            synchronized (CraftScoreboard.this) {
                return entries.remove(entry);
            }
        }

        @Override
        public boolean hasEntry(String entry) {
            check();
            return entries.contains(entry);
        }

        @Override
        public Set<String> getEntries() {
            check();
            return new LinkedHashSet<>(entries);
        }

        @Override
        public void setOption(Option option, OptionStatus status) {
            check();
            options.put(option, status);
        }

        @Override
        public OptionStatus getOption(Option option) {
            check();
            return options.getOrDefault(option, OptionStatus.ALWAYS);
        }

        /**
         * The flag is ignored in this stub, while Bukkit stores it on the team.
         */
        @Override
        public void setCanSeeFriendlyInvisibles(boolean enabled) {
            check();
        }

        @Override
        public void unregister() {
            check();
            synchronized (CraftScoreboard.this) {
                teams.remove(name);
                registered = false;
            }
        }
    }
}
