package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class NameTagManager {

    private final RecHelp plugin;
    private final Set<UUID> hiddenNametags;
    private final Map<UUID, String> originalTeams; // UUID to original team name

    private static final String TEAM_NAME = "rh_hide_tag";

    public NameTagManager(RecHelp plugin) {
        this.plugin = plugin;
        this.hiddenNametags = new HashSet<>();
        this.originalTeams = new HashMap<>();
    }

    /**
     * Get the main scoreboard.
     */
    private Scoreboard getMainScoreboard() {
        return Bukkit.getScoreboardManager().getMainScoreboard();
    }

    /**
     * Get or create the RecHelp hide nametag team.
     */
    private Team getOrCreateHideTeam() {
        Scoreboard scoreboard = getMainScoreboard();
        Team team = scoreboard.getTeam(TEAM_NAME);

        if (team == null) {
            team = scoreboard.registerNewTeam(TEAM_NAME);
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
            team.setCanSeeFriendlyInvisibles(false);
        }

        return team;
    }

    /**
     * Check if a player's nametag is hidden.
     */
    public synchronized boolean isNametagHidden(UUID uuid) {
        return hiddenNametags.contains(uuid);
    }

    /**
     * Hide a player's nametag.
     * @param player The player to hide the tag for
     * @return true if successful, false if already hidden or nametags are disabled
     */
    public synchronized boolean hideNametag(Player player) {
        // The enabled flag blocks only hiding. Showing always works, so tags can still be restored
        // after the option is turned off.
        if (!plugin.getConfig().getBoolean("nametags.enabled", true)) {
            return false;
        }

        UUID uuid = player.getUniqueId();
        if (hiddenNametags.contains(uuid)) {
            return false;
        }

        Scoreboard scoreboard = getMainScoreboard();
        Team hideTeam = getOrCreateHideTeam();

        // Save the player's original team if they are on one
        Team currentTeam = scoreboard.getEntryTeam(player.getName());
        // Skips recording the hide team itself as the original, which would otherwise restore the
        // player into the hide team on show.
        if (currentTeam != null && !currentTeam.getName().equals(TEAM_NAME)) {
            originalTeams.put(uuid, currentTeam.getName());
        }

        // Add player to the hide team
        hideTeam.addEntry(player.getName());
        hiddenNametags.add(uuid);

        // Record for undo
        plugin.getUndoManager().recordAction("Hide Nametag for " + player.getName(), () -> {
            showNametag(player);
        });

        return true;
    }

    /**
     * Show a player's nametag.
     * @param player The player to show the tag for
     * @return true if successful, false if already visible
     */
    public synchronized boolean showNametag(Player player) {
        UUID uuid = player.getUniqueId();
        if (!hiddenNametags.contains(uuid)) {
            return false;
        }

        hiddenNametags.remove(uuid);
        Scoreboard scoreboard = getMainScoreboard();
        Team hideTeam = scoreboard.getTeam(TEAM_NAME);

        if (hideTeam != null) {
            hideTeam.removeEntry(player.getName());
        }

        // Re-add to original team if available; the tag team only while the player still has a tag
        String originalTeamName = originalTeams.remove(uuid);
        if (originalTeamName != null && (!originalTeamName.equals(TagManager.HIDE_TEAM_NAME) || plugin.getTagManager().hasTag(uuid))) {
            Team originalTeam = scoreboard.getTeam(originalTeamName);
            if (originalTeam != null) {
                originalTeam.addEntry(player.getName());
            }
        }

        // Record for undo
        plugin.getUndoManager().recordAction("Show Nametag for " + player.getName(), () -> {
            hideNametag(player);
        });

        return true;
    }

    /**
     * Hide all online players' nametags.
     * @return The number of players whose nametags were hidden
     */
    public synchronized int hideAllNametags() {
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (hideNametag(player)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Show all players' hidden nametags.
     * @return The number of players whose nametags were shown
     */
    public synchronized int showAllNametags() {
        // We create a copy of the set since we will be modifying the hiddenNametags set inside the loop
        Set<UUID> copy = new HashSet<>(hiddenNametags);
        int count = 0;
        for (UUID uuid : copy) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                if (showNametag(player)) {
                    count++;
                }
            } else {
                // An offline player's entry is moved back too, so the tag shows when they rejoin.
                hiddenNametags.remove(uuid);
                String originalTeamName = originalTeams.remove(uuid);
                String name = Bukkit.getOfflinePlayer(uuid).getName();
                Scoreboard scoreboard = getMainScoreboard();
                Team hideTeam = scoreboard.getTeam(TEAM_NAME);
                if (name != null && hideTeam != null) {
                    hideTeam.removeEntry(name);
                    Team originalTeam = originalTeamName != null ? scoreboard.getTeam(originalTeamName) : null;
                    if (originalTeam != null) {
                        originalTeam.addEntry(name);
                    }
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Re-apply hide tags to a player who just joined.
     */
    public synchronized void handlePlayerJoin(Player player) {
        UUID uuid = player.getUniqueId();
        // The hidden set survives a player quitting, so a rejoining player is put back into the
        // hide team.
        if (hiddenNametags.contains(uuid)) {
            Team hideTeam = getOrCreateHideTeam();
            hideTeam.addEntry(player.getName());
        }
    }

    /**
     * If the restore-on-disable config option is true, show all hidden nametags
     * and remove the hide team from the main scoreboard.
     */
    public synchronized void cleanup() {
        if (plugin.getConfig().getBoolean("nametags.restore-on-plugin-disable", true)) {
            // Shows all tags before unregistering the team, so players are returned to their
            // original teams first.
            showAllNametags();

            Scoreboard scoreboard = getMainScoreboard();
            Team hideTeam = scoreboard.getTeam(TEAM_NAME);
            if (hideTeam != null) {
                try {
                    hideTeam.unregister();
                } catch (Exception ignored) {
                    // Ignore if already removed
                }
            }
        }
    }
}
