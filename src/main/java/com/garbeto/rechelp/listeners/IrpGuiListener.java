/*
 * Routes clicks in the plugin's backup-browser inventories to a handler chosen by the holder's GUI
 * type string. An admin moves through a player list, a per-player category screen, a paged backup
 * list, a preview and a confirm screen. Each screen is recognised by its IrpGuiHolder, which
 * carries the page, target UUID, reason and snapshot id that the handlers read back, so every
 * navigation step reopens a screen through IrpGuiManager with those values. Restores from the
 * preview or confirm screen take a per-target lock from IrpGuiManager, reload the snapshot from
 * storage and release the lock in a finally block. Drags are cancelled, and closing a screen calls
 * the manager's cleanup.
 */
package com.garbeto.rechelp.listeners;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.managers.IrpGuiManager;
import com.garbeto.rechelp.models.IrpGuiHolder;
import com.garbeto.rechelp.models.PlayerStateSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;

public class IrpGuiListener implements Listener {

    private final RecHelp plugin;

    public IrpGuiListener(RecHelp plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at HIGH priority and cancels every click on an IrpGuiHolder inventory, so items can
     * never be moved in or out. Only clicks on a non-empty top-inventory slot go on to the click
     * sound and a screen handler.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof IrpGuiHolder)) return;
        
        // Cancelling comes before the clicker and slot checks, so clicks that are then ignored
        // still cannot move items.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        IrpGuiHolder holder = (IrpGuiHolder) event.getInventory().getHolder();
        
        int slot = event.getRawSlot();
        // Raw slots at or above the top inventory's size belong to the clicker's own inventory,
        // and clicks outside the window give negative raw slots. Both are cancelled above but do
        // nothing further.
        if (slot < 0 || slot >= event.getInventory().getSize()) return;
        
        ItemStack clicked = event.getCurrentItem();
        // Empty slots are ignored, so only slots showing an item act as buttons. A number-key
        // press over an empty slot is also dropped here, before the hotbar check.
        if (clicked == null || clicked.getType().isAir()) return;

        // Deny unwanted hotbar swap interactions
        if (event.getClick() == ClickType.NUMBER_KEY || event.getHotbarButton() != -1) {
            // A number-key or hotbar-button click gets a refusal sound and no action, even when it
            // lands on a button item.
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.4f, 1.0f);
            return;
        }
        
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.4f, 1.0f);

        // The holder's type string picks the handler. An unknown type falls to default, and since
        // the click is already cancelled nothing else happens.
        switch (holder.getGuiType()) {
            case "PLAYERS":
                handlePlayersClick(player, holder, slot);
                break;
            case "PLAYER_DATA":
                handlePlayerDataClick(player, holder, slot);
                break;
            case "BACKUP_LIST":
                handleBackupListClick(player, holder, slot);
                break;
            case "PREVIEW":
                handlePreviewClick(player, holder, slot);
                break;
            case "CONFIRM":
                handleConfirmClick(player, holder, slot);
                break;
            default:
                break;
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags raise this event instead of a click event, so the click handler alone would not
        // stop items being spread into these screens.
        if (event.getInventory().getHolder() instanceof IrpGuiHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof IrpGuiHolder) {
            if (event.getPlayer() instanceof Player) {
                Player player = (Player) event.getPlayer();
                // Runs on every close of one of these screens. In Bukkit, opening another
                // inventory also closes the current one, so navigating between screens reaches
                // this call too.
                plugin.getIrpGuiManager().cleanupAdminGUIs(player);
            }
        }
    }

    /**
     * Player list: slots 0-44 hold one player summary each, slot 45 goes back and slot 53 goes
     * forward. The list is rescanned on every click, so indexes are computed against the current
     * scan.
     */
    private void handlePlayersClick(Player player, IrpGuiHolder holder, int slot) {
        List<IrpGuiManager.PlayerBackupSummary> players = plugin.getIrpGuiManager().scanPlayersWithBackups();
        int page = holder.getPage();

        if (slot == 45) { // Back
            // On a later page, Back steps one page back; on page 1 it leaves the browser for the
            // dashboard.
            if (page > 1) {
                plugin.getIrpGuiManager().openPlayersGui(player, page - 1);
            } else {
                plugin.getDashboardGuiManager().openDashboard(player);
            }
        } else if (slot == 53) { // Next
            // For example, 46 players give ceil(46 / 45.0) = 2 pages. With no players the ceiling
            // is 0, so the next line raises it to 1.
            int maxPages = (int) Math.ceil(players.size() / 45.0);
            if (maxPages < 1) maxPages = 1;

            if (page < maxPages) {
                plugin.getIrpGuiManager().openPlayersGui(player, page + 1);
            } else {
                // Next on the last page closes the screen instead of wrapping around.
                player.closeInventory();
            }
        } else if (slot >= 0 && slot < 45) {
            // For example, page 2 and slot 3 give (2 - 1) * 45 + 3 = 48, the 49th player. An index
            // past the end of the current scan does nothing.
            int realIndex = (page - 1) * 45 + slot;
            if (realIndex >= 0 && realIndex < players.size()) {
                IrpGuiManager.PlayerBackupSummary selected = players.get(realIndex);
                plugin.getIrpGuiManager().openPlayerDataGui(player, selected.uuid);
            }
        }
    }

    /**
     * Category screen for one target: slots 12 to 16 each open the backup list for one reason
     * string at page 1. Slot 45 returns to the first page of the player list and slot 53 closes
     * the screen.
     */
    private void handlePlayerDataClick(Player player, IrpGuiHolder holder, int slot) {
        UUID targetUuid = holder.getTargetUuid();
        if (slot == 45) { // Back
            plugin.getIrpGuiManager().openPlayersGui(player, 1);
        } else if (slot == 12) { // Death category
            plugin.getIrpGuiManager().openBackupListGui(player, targetUuid, "DEATH", 1);
        } else if (slot == 13) { // Join category
            plugin.getIrpGuiManager().openBackupListGui(player, targetUuid, "JOIN", 1);
        } else if (slot == 14) { // Quit category
            plugin.getIrpGuiManager().openBackupListGui(player, targetUuid, "QUIT", 1);
        } else if (slot == 15) { // Manual category
            plugin.getIrpGuiManager().openBackupListGui(player, targetUuid, "MANUAL", 1);
        } else if (slot == 16) { // Pre-restore category
            plugin.getIrpGuiManager().openBackupListGui(player, targetUuid, "PRE_RESTORE", 1);
        } else if (slot == 53) { // Close
            player.closeInventory();
        }
    }

    /**
     * Backup list: reloads the target's snapshots from storage and keeps those whose reason
     * matches the holder's reason, ignoring case. It then maps slots 0-44 onto that filtered list
     * in pages of 45.
     */
    private void handleBackupListClick(Player player, IrpGuiHolder holder, int slot) {
        UUID targetUuid = holder.getTargetUuid();
        String reason = holder.getReason();
        int page = holder.getPage();

        // Load and get sorted snapshots matching this category
        List<PlayerStateSnapshot> snapshots = plugin.getInventoryRollbackManager().getStorage().loadSnapshots(targetUuid);
        List<PlayerStateSnapshot> filteredSnapshots = new ArrayList<>();
        for (PlayerStateSnapshot s : snapshots) {
            if (s.getReason().equalsIgnoreCase(reason)) {
                filteredSnapshots.add(s);
            }
        }
        // Sorts newest first by descending timestamp. The slot-to-index mapping below uses this
        // order, so slot 0 of page 1 always selects the newest matching snapshot.
        filteredSnapshots.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));

        if (slot == 45) { // Back
            if (page > 1) {
                plugin.getIrpGuiManager().openBackupListGui(player, targetUuid, reason, page - 1);
            } else {
                plugin.getIrpGuiManager().openPlayerDataGui(player, targetUuid);
            }
        } else if (slot == 53) { // Next
            // A further page exists only if more snapshots remain than the pages so far hold. On
            // page 1, 46 snapshots give 46 > 45 and open page 2, while exactly 45 closes the
            // screen.
            if (filteredSnapshots.size() > page * 45) {
                plugin.getIrpGuiManager().openBackupListGui(player, targetUuid, reason, page + 1);
            } else {
                player.closeInventory();
            }
        } else if (slot >= 0 && slot < 45) {
            // Uses the same page arithmetic as the player list: page 3, slot 0 maps to index 90.
            int realIndex = (page - 1) * 45 + slot;
            if (realIndex >= 0 && realIndex < filteredSnapshots.size()) {
                PlayerStateSnapshot selected = filteredSnapshots.get(realIndex);

                // Safety check: verify the snapshot still exists in storage
                List<PlayerStateSnapshot> currentSnapshots = plugin.getInventoryRollbackManager().getStorage().loadSnapshots(targetUuid);
                boolean exists = false;
                for (PlayerStateSnapshot s : currentSnapshots) {
                    // Storage is read a second time and the chosen snapshot is matched by id,
                    // ignoring case. This catches a snapshot removed between the two reads.
                    if (s.getSnapshotId().equalsIgnoreCase(selected.getSnapshotId())) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    player.sendMessage(plugin.getMessagePrefix() + "§cThis backup no longer exists.");
                    // When the snapshot is gone, the same page of the same category is reopened
                    // rather than the preview.
                    plugin.getIrpGuiManager().openBackupListGui(player, targetUuid, reason, page);
                    return;
                }

                // A snapshot that still exists opens the preview, keyed by target and snapshot id.
                plugin.getIrpGuiManager().openPreviewGui(player, targetUuid, selected.getSnapshotId());
            }
        }
    }

    /**
     * Preview: slot 9 returns to the backup list, and slot 17 restores after a chain of checks.
     * Each failing check sends a message, and all but the permission check also close the screen.
     */
    private void handlePreviewClick(Player player, IrpGuiHolder holder, int slot) {
        UUID targetUuid = holder.getTargetUuid();
        String reason = holder.getReason();
        String snapshotId = holder.getSnapshotId();

        if (slot == 9) { // Back
            // Back always lands on page 1 of the list for the holder's reason, not on the page the
            // snapshot was picked from.
            plugin.getIrpGuiManager().openBackupListGui(player, targetUuid, reason, 1);
        } else if (slot == 17) { // Restore
            // Permission check
            if (!player.hasPermission("rechelp.irp.restore")) {
                player.sendMessage(plugin.getMessagePrefix() + "§cYou do not have permission to restore inventories.");
                return;
            }
            // Re-entry protection
            if (holder.isRestoreClicked()) return;
            // The flag is set on this holder before any target check, so further clicks on the
            // same open screen return without doing anything.
            holder.setRestoreClicked(true);

            // Target online check
            Player targetPlayer = Bukkit.getPlayer(targetUuid);
            // Bukkit.getPlayer gives null for a player who is not online. The name for the message
            // then comes from the offline record, falling back to the word Player when that record
            // has none.
            if (targetPlayer == null || !targetPlayer.isOnline()) {
                OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetUuid);
                player.sendMessage(plugin.getMessagePrefix() + "§c" + (offlineTarget.getName() != null ? offlineTarget.getName() : "Player") + " must be online before this backup can be restored.");
                player.closeInventory();
                return;
            }
            // Target dead check
            if (targetPlayer.isDead()) {
                player.sendMessage(plugin.getMessagePrefix() + "§cPlayer " + targetPlayer.getName() + " is currently dead. They must respawn first.");
                player.closeInventory();
                return;
            }
            // Lock check
            if (plugin.getIrpGuiManager().isRestoreInProgress(targetUuid)) {
                player.sendMessage(plugin.getMessagePrefix() + "§cAn inventory restore is already in progress for this player.");
                player.closeInventory();
                return;
            }

            // Acquire the restore lock
            if (!plugin.getIrpGuiManager().lockRestore(targetUuid, player.getUniqueId())) {
                // An in-progress restore and a false return from lockRestore lead to the same
                // message. The lock is taken with the target's UUID and the admin's UUID.
                player.sendMessage(plugin.getMessagePrefix() + "§cAn inventory restore is already in progress for this player.");
                player.closeInventory();
                return;
            }

            // From here on the lock is held. The finally block releases it and closes the screen
            // on every exit, including the early return when the snapshot is gone and any
            // exception from storage or restore.
            try {
                // Reload the backup from storage before restoring
                List<PlayerStateSnapshot> snapshots = plugin.getInventoryRollbackManager().getStorage().loadSnapshots(targetUuid);
                PlayerStateSnapshot foundSnapshot = null;
                for (PlayerStateSnapshot s : snapshots) {
                    if (s.getSnapshotId().equalsIgnoreCase(snapshotId)) {
                        foundSnapshot = s;
                        break;
                    }
                }

                // Storage is read again at restore time, so a backup deleted after the preview
                // opened is reported instead of restored. The close here is repeated by the
                // finally block.
                if (foundSnapshot == null) {
                    player.sendMessage(plugin.getMessagePrefix() + "§cThis backup no longer exists.");
                    player.closeInventory();
                    return;
                }

                // Execute restore
                String failureMessage = plugin.getInventoryRollbackManager().restoreSnapshot(player.getName(), targetPlayer, foundSnapshot);
                // restoreSnapshot signals success with null and otherwise returns a reason, which
                // is shown to the admin. The target is told only on success.
                if (failureMessage == null) {
                    player.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully restored " + targetPlayer.getName() + " using snapshot §b#" + snapshotId.toUpperCase() + "§a.");
                    targetPlayer.sendMessage(plugin.getMessagePrefix() + "§aYour player state was restored by an administrator.");
                } else {
                    player.sendMessage(plugin.getMessagePrefix() + "§cRestore failed: " + failureMessage);
                }
            } finally {
                // Release lock
                plugin.getIrpGuiManager().unlockRestore(targetUuid);
                player.closeInventory();
            }
        }
    }

    /**
     * Confirm screen: slot 2 restores and slot 6 returns to the preview. Unlike the preview
     * restore, no dead-target check is made here.
     */
    private void handleConfirmClick(Player player, IrpGuiHolder holder, int slot) {
        UUID targetUuid = holder.getTargetUuid();
        String snapshotId = holder.getSnapshotId();

        if (slot == 6) { // Back
            // Back from the confirm screen reopens the preview for the same target and snapshot.
            plugin.getIrpGuiManager().openPreviewGui(player, targetUuid, snapshotId);
        } else if (slot == 2) { // Confirm
            // The same permission check as the preview restore
            if (!player.hasPermission("rechelp.irp.restore")) {
                player.sendMessage(plugin.getMessagePrefix() + "§cYou do not have permission to restore inventories.");
                return;
            }
            // Re-entry protection
            if (holder.isRestoreClicked()) return;
            // Same per-holder guard as the preview: once it is set, later clicks on this open
            // screen are ignored.
            holder.setRestoreClicked(true);

            // Target online check
            Player targetPlayer = Bukkit.getPlayer(targetUuid);
            if (targetPlayer == null || !targetPlayer.isOnline()) {
                OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetUuid);
                player.sendMessage(plugin.getMessagePrefix() + "§c" + (offlineTarget.getName() != null ? offlineTarget.getName() : "Player") + " must be online before this backup can be restored.");
                player.closeInventory();
                return;
            }

            // Lock check
            if (plugin.getIrpGuiManager().isRestoreInProgress(targetUuid)) {
                player.sendMessage(plugin.getMessagePrefix() + "§cAn inventory restore is already in progress for this player.");
                player.closeInventory();
                return;
            }

            // From here the steps match the preview restore: lock per target, reload by id,
            // restore, then release the lock and close the screen in finally.
            if (!plugin.getIrpGuiManager().lockRestore(targetUuid, player.getUniqueId())) {
                player.sendMessage(plugin.getMessagePrefix() + "§cAn inventory restore is already in progress for this player.");
                player.closeInventory();
                return;
            }

            try {
                List<PlayerStateSnapshot> snapshots = plugin.getInventoryRollbackManager().getStorage().loadSnapshots(targetUuid);
                PlayerStateSnapshot foundSnapshot = null;
                for (PlayerStateSnapshot s : snapshots) {
                    if (s.getSnapshotId().equalsIgnoreCase(snapshotId)) {
                        foundSnapshot = s;
                        break;
                    }
                }

                if (foundSnapshot == null) {
                    player.sendMessage(plugin.getMessagePrefix() + "§cThis backup no longer exists.");
                    player.closeInventory();
                    return;
                }

                // Execute restore
                String failureMessage = plugin.getInventoryRollbackManager().restoreSnapshot(player.getName(), targetPlayer, foundSnapshot);
                if (failureMessage == null) {
                    player.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully restored " + targetPlayer.getName() + " using snapshot §b#" + snapshotId.toUpperCase() + "§a.");
                    targetPlayer.sendMessage(plugin.getMessagePrefix() + "§aYour player state was restored by an administrator.");
                } else {
                    player.sendMessage(plugin.getMessagePrefix() + "§cRestore failed: " + failureMessage);
                }
            } finally {
                // Release lock
                plugin.getIrpGuiManager().unlockRestore(targetUuid);
                player.closeInventory();
            }
        }
    }
}
