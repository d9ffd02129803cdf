package com.garbeto.rechelp.listeners;

import com.garbeto.rechelp.RecHelp;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Replaces vanilla join and quit broadcasts so Creator Mode players can opt out of them, and
 * refreshes per-player state.
 */
public class PlayerConnectionListener implements Listener {

    private final RecHelp plugin;

    public PlayerConnectionListener(RecHelp plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Let the Creator Mode manager handle the joining player
        plugin.getCreatorModeManager().handlePlayerJoin(player);

        // Silence join broadcasting: broadcast manually to everyone EXCEPT Creator Mode players who have disabled join messages
        String joinMsg = event.getJoinMessage();
        if (joinMsg != null && !joinMsg.isEmpty()) {
            // The vanilla broadcast is cleared and resent per player; the console copy keeps the
            // message in logs.
            event.setJoinMessage(null); // Cancel standard broadcast
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                boolean isCreatorActive = plugin.getCreatorModeManager().isCreatorModeActive(onlinePlayer);
                // Quit messages use the same join-message toggle; a player is skipped only when
                // Creator Mode is active and that toggle is off.
                boolean isSilenced = isCreatorActive && !plugin.getCreatorModeManager().isCreatorJoinMsgEnabled(onlinePlayer);
                if (!isSilenced) {
                    onlinePlayer.sendMessage(joinMsg);
                }
            }
            Bukkit.getConsoleSender().sendMessage(joinMsg); // Keep in console logs
        }

        if (plugin.getFreezeManager().isFrozen(player.getUniqueId())) {
            // The stored freeze location is moved to where the player spawned, so the freeze holds
            // them there instead of pulling them back to an old spot.
            plugin.getFreezeManager().updateFreezeLocation(player.getUniqueId(), player.getLocation());
            player.sendMessage(plugin.getMessagePrefix() + "§cYou are still frozen from the previous recording state.");
        }

        // Apply name tag visibility
        plugin.getNameTagManager().handlePlayerJoin(player);

        // Update visibility rules for all players
        plugin.getVisibilityManager().updateAllVisibility();

        // Message for God Mode on join
        if (plugin.getGodModeManager().isGodModeActive(player) && !plugin.getCreatorModeManager().isCreatorModeActive(player)) {
            player.sendMessage(plugin.getMessagePrefix() + "§7RecHelp God Mode is active. You cannot fall below 1 HP.");
        }

        // Apply the chunk manager's view distance on join
        if (plugin.getChunkManager() != null && plugin.getChunkManager().isEnabled()) {
            plugin.getChunkManager().applyViewDistanceOnJoin(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Silence quit broadcasting: broadcast manually to everyone EXCEPT Creator Mode players who have disabled join messages (applied to leave broadcasts too)
        String quitMsg = event.getQuitMessage();
        if (quitMsg != null && !quitMsg.isEmpty()) {
            event.setQuitMessage(null); // Cancel standard broadcast
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                boolean isCreatorActive = plugin.getCreatorModeManager().isCreatorModeActive(onlinePlayer);
                boolean isSilenced = isCreatorActive && !plugin.getCreatorModeManager().isCreatorJoinMsgEnabled(onlinePlayer);
                if (!isSilenced) {
                    onlinePlayer.sendMessage(quitMsg);
                }
            }
            Bukkit.getConsoleSender().sendMessage(quitMsg); // Keep in console logs
        }

        // Reset Creator Mode states and clean up visibility data
        plugin.getCreatorModeManager().handlePlayerQuit(player);
        plugin.getVisibilityManager().handlePlayerQuit(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Refresh visibility shortly after a teleport
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (event.getPlayer().isOnline()) {
                plugin.getVisibilityManager().updateAllVisibility();
            }
        }, 2L);
    }
}
