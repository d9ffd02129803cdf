/*
 * Takes inventory snapshots through the rollback manager when a player dies, quits or joins,
 * tagging them "DEATH", "QUIT" and "JOIN". Each handler first checks the master
 * inventory-rollback.enabled switch and then its own snapshot switch. Both default to true, so a
 * config without these keys still captures all three.
 */
package com.garbeto.rechelp.listeners;

import com.garbeto.rechelp.RecHelp;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class InventoryRollbackListener implements Listener {

    private final RecHelp plugin;

    public InventoryRollbackListener(RecHelp plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!plugin.getConfig().getBoolean("inventory-rollback.enabled", true)) return;
        if (!plugin.getConfig().getBoolean("inventory-rollback.snapshots.on-death", true)) return;

        Player player = event.getEntity();
        plugin.getInventoryRollbackManager().createSnapshot(player, "DEATH");
    }

    /**
     * Quit and join run at MONITOR priority, after other listeners have handled the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!plugin.getConfig().getBoolean("inventory-rollback.enabled", true)) return;
        if (!plugin.getConfig().getBoolean("inventory-rollback.snapshots.on-quit", true)) return;

        Player player = event.getPlayer();
        plugin.getInventoryRollbackManager().createSnapshot(player, "QUIT");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!plugin.getConfig().getBoolean("inventory-rollback.enabled", true)) return;
        if (!plugin.getConfig().getBoolean("inventory-rollback.snapshots.on-join", true)) return;

        Player player = event.getPlayer();
        final int captureDelay = plugin.getConfig().getInt("inventory-rollback.join-capture-delay-ticks", 3);
        // A configured value below one is raised to one, so 0 or -5 become 1, while the default of
        // 3 stays 3.
        final int delay = captureDelay < 1 ? 1 : captureDelay;

        // Capture the join snapshot after a configured delay of at least one tick
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may quit during the delay, so the snapshot is skipped once they are
            // offline.
            if (player.isOnline()) {
                plugin.getInventoryRollbackManager().createSnapshot(player, "JOIN");
            }
        }, delay);
    }
}
