/*
 * Keeps an in-memory map from frozen players to the location they were frozen at, which is read
 * through getFreezeLocation and can be moved with updateFreezeLocation while the player stays
 * frozen. Freezing registers an undo action that unfreezes the same player.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class FreezeManager {
    private final RecHelp plugin;
    private final Map<UUID, Location> frozenPlayers;

    public FreezeManager(RecHelp plugin) {
        this.plugin = plugin;
        this.frozenPlayers = new HashMap<>();
    }

    public synchronized void freeze(Player player) {
        UUID uuid = player.getUniqueId();
        // Freezing an already frozen player replaces the stored location with the current one and
        // records another undo entry.
        frozenPlayers.put(uuid, player.getLocation());
        player.sendMessage(plugin.getMessagePrefix() + "§cYou have been frozen.");

        // Record for undo
        plugin.getUndoManager().recordAction("Freeze Player " + player.getName(), () -> unfreeze(player));
    }

    public synchronized void unfreeze(Player player) {
        UUID uuid = player.getUniqueId();
        // The message is sent only when the player was actually frozen, so undoing after a manual
        // unfreeze stays silent.
        if (frozenPlayers.remove(uuid) != null) {
            player.sendMessage(plugin.getMessagePrefix() + "§aYou have been unfrozen.");
        }
    }

    public synchronized boolean isFrozen(UUID uuid) {
        return frozenPlayers.containsKey(uuid);
    }

    public synchronized Location getFreezeLocation(UUID uuid) {
        return frozenPlayers.get(uuid);
    }

    /**
     * Updates the stored freeze location of a player who is currently frozen.
     */
    public synchronized void updateFreezeLocation(UUID uuid, Location loc) {
        if (frozenPlayers.containsKey(uuid)) {
            frozenPlayers.put(uuid, loc);
        }
    }

    public synchronized void cleanup() {
        frozenPlayers.clear();
    }
}
