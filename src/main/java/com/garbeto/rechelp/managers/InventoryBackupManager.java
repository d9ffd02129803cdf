/*
 * Keeps a short in-memory history of each player's inventory, newest first, so a later call can
 * undo the most recent change. saveBackup pushes a copy onto the front of the player's deque and
 * drops the oldest entries so the deque stays within the configured size. restoreBackup pops the
 * newest entry and applies it, so repeated restores step further back until the history runs out.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.models.InventoryBackup;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class InventoryBackupManager {

    private final RecHelp plugin;
    private final ConcurrentHashMap<UUID, Deque<InventoryBackup>> backupHistory;

    public InventoryBackupManager(RecHelp plugin) {
        this.plugin = plugin;
        this.backupHistory = new ConcurrentHashMap<>();
    }

    public void saveBackup(Player player) {
        UUID uuid = player.getUniqueId();
        InventoryBackup backup = new InventoryBackup(player.getInventory());

        // compute runs create, trim and push as one step for this key. Example: with a size of 3
        // and three backups stored, one pollLast leaves 2 and the push brings it back to 3.
        backupHistory.compute(uuid, (k, deque) -> {
            if (deque == null) {
                deque = new ArrayDeque<>();
            }
            
            // Configurable history size
            int maxSize = plugin.getConfig().getInt("kits.backup-history-size", 3);
            // Without this floor, a size of 0 would keep the while condition true on an empty
            // deque and loop forever.
            if (maxSize < 1) maxSize = 1;

            while (deque.size() >= maxSize) {
                deque.pollLast();
            }
            
            deque.offerFirst(backup);
            return deque;
        });
    }

    public boolean restoreBackup(Player player) {
        UUID uuid = player.getUniqueId();
        Deque<InventoryBackup> deque = backupHistory.get(uuid);

        if (deque == null || deque.isEmpty()) {
            return false;
        }

        // pollFirst removes the backup, so each backup can be restored once and the next call gets
        // the one before it.
        InventoryBackup latest = deque.pollFirst();
        if (latest != null) {
            latest.applyTo(player.getInventory());
            player.updateInventory();
            return true;
        }
        return false;
    }

    public void clearBackups(UUID uuid) {
        backupHistory.remove(uuid);
    }

    /**
     * A player with no history, or one whose history was used up by restores, reports 0.
     */
    public int getBackupCount(UUID uuid) {
        Deque<InventoryBackup> deque = backupHistory.get(uuid);
        return deque == null ? 0 : deque.size();
    }
}
