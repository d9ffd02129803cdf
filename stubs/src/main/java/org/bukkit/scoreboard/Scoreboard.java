// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Team getTeam(String name);
    Team registerNewTeam(String name);
    Team getEntryTeam(String entry);
    Set<Team> getTeams();
}
