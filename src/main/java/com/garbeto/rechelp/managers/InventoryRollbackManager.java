/*
 * Takes snapshots of a player's inventory, health, hunger and experience, stores them on disk, and
 * writes them back on request. createSnapshot loads the player's list from
 * InventoryRollbackStorage, adds a new snapshot with a fresh five-character ID, keeps only the
 * newest configured number and saves the list. restoreSnapshot first takes a PRE_RESTORE snapshot
 * through createSnapshot, so the state it overwrites can itself be restored. It then clears and
 * refills the inventory, brings each stat into a valid range and records an audit entry. A shared
 * set of UUIDs stops two restores for the same player from overlapping.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.models.PlayerStateSnapshot;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class InventoryRollbackManager {

    private final RecHelp plugin;
    private final InventoryRollbackStorage storage;
    /**
     * Holds the UUID of every player whose restore is still running and acts as a per-player
     * guard.
     */
    private final Set<UUID> restoringPlayers;

    public InventoryRollbackManager(RecHelp plugin) {
        this.plugin = plugin;
        this.storage = new InventoryRollbackStorage(plugin);
        this.restoringPlayers = ConcurrentHashMap.newKeySet();
    }

    public InventoryRollbackStorage getStorage() {
        return storage;
    }

    /**
     * Creates a new snapshot for a player.
     * 
     * @param player The player to snapshot.
     * @param reason The reason for the snapshot (e.g. QUIT, DEATH, PRE_RESTORE).
     * @return The created snapshot, or null if skipped/failed.
     */
    public synchronized PlayerStateSnapshot createSnapshot(Player player, String reason) {
        // restoreSnapshot treats a null result as a failure, so while rollback is disabled,
        // restores are refused as well.
        if (!plugin.getConfig().getBoolean("inventory-rollback.enabled", true)) return null;

        UUID uuid = player.getUniqueId();
        // The list comes back newest first, which the identical-quit check relies on. The new ID
        // is also checked against the IDs in this list.
        List<PlayerStateSnapshot> list = storage.loadSnapshots(uuid);
        
        // Generate unique ID
        String snapshotId = generateUniqueId(list);

        PlayerStateSnapshot snapshot = new PlayerStateSnapshot(player, snapshotId, reason);

        // Skip identical quit snapshots
        if (plugin.getConfig().getBoolean("inventory-rollback.skip-identical-snapshots", true) && 
            reason.equalsIgnoreCase("QUIT") && !list.isEmpty()) {
            
            // Index 0 is the newest stored snapshot. Only QUIT snapshots are compared, and only
            // against that one.
            PlayerStateSnapshot latest = list.get(0);
            if (snapshot.isIdenticalTo(latest)) {
                return null; // Skip
            }
        }

        // The snapshot is appended at the end, and the sort below moves it by timestamp before
        // trimming.
        list.add(snapshot);

        // Respect max snapshots
        int max = plugin.getConfig().getInt("inventory-rollback.max-snapshots-per-player", 20);
        // A configured limit of 0 or less still keeps one snapshot.
        if (max < 1) max = 1;

        // Sort newest first before trimming
        list.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));

        // After the newest-first sort, the tail holds the oldest entries. Example: with a limit of
        // 20 and 21 entries, one pass drops the oldest.
        while (list.size() > max) {
            list.remove(list.size() - 1);
        }

        try {
            storage.saveSnapshots(uuid, list);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save IRP snapshot for " + player.getName() + ": " + e.getMessage());
            // A failed save gives null, the same result as a skipped snapshot.
            return null;
        }

        return snapshot;
    }

    /**
     * Restores a selected snapshot to a player.
     * Constraints: Player must be online and respawned.
     * 
     * @param admin The admin or player performing the restore.
     * @param target The player to restore.
     * @param snapshot The snapshot to apply.
     * @return null on success, error message on failure.
     */
    public String restoreSnapshot(String admin, Player target, PlayerStateSnapshot snapshot) {
        if (!target.isOnline()) return "Player must be online to restore their inventory.";
        // A dead player cannot be restored until they respawn.
        if (target.isDead()) return "Player must be alive and respawned to restore their inventory.";

        UUID uuid = target.getUniqueId();
        // This guards against applying one player's snapshot to another player.
        if (!snapshot.getPlayerUuid().equals(uuid)) {
            return "This snapshot does not belong to " + target.getName() + ".";
        }

        // Duplicate restore protection
        if (!restoringPlayers.add(uuid)) {
            // add returns false when the UUID is already present, so a second concurrent restore
            // is turned away. The finally block releases the UUID on every path after this point.
            return "An inventory restore is already in progress for this player.";
        }

        try {
            // Pre-Restore Safety Snapshot
            PlayerStateSnapshot preRestore = createSnapshot(target, "PRE_RESTORE");
            // The PRE_RESTORE reason never matches the QUIT skip, so null here means rollback is
            // disabled or the save failed.
            if (preRestore == null) {
                return "Failed to create PRE_RESTORE snapshot. Restore aborted.";
            }

            // Apply Inventory
            PlayerInventory inv = target.getInventory();

            // 1. Clear Existing
            inv.clear();
            // Armor and extra slots are emptied explicitly, so slots the snapshot leaves null do
            // not keep their current items.
            inv.setArmorContents(new ItemStack[4]);
            inv.setExtraContents(new ItemStack[inv.getExtraContents().length]);

            // 2. Restore Storage (Main)
            ItemStack[] storageContents = snapshot.getStorageContents();
            // Short arrays are padded with empty slots, and longer ones are cut at 36. Items are
            // cloned so the inventory does not share stack objects with the snapshot.
            ItemStack[] fullStorage = new ItemStack[36]; // 36 slots
            for (int i = 0; i < fullStorage.length; i++) {
                fullStorage[i] = (i < storageContents.length && storageContents[i] != null) ? storageContents[i].clone() : null;
            }
            inv.setStorageContents(fullStorage);

            // 3. Restore Armor
            ItemStack[] armor = snapshot.getArmorContents();
            ItemStack[] fullArmor = new ItemStack[4];
            for (int i = 0; i < 4; i++) {
                fullArmor[i] = (i < armor.length && armor[i] != null) ? armor[i].clone() : null;
            }
            inv.setArmorContents(fullArmor);

            // 4. Restore Extra (Offhand)
            ItemStack[] extra = snapshot.getExtraContents();
            // The size comes from the live inventory, so extra entries in the snapshot beyond that
            // size are ignored.
            ItemStack[] fullExtra = new ItemStack[inv.getExtraContents().length];
            for (int i = 0; i < fullExtra.length; i++) {
                fullExtra[i] = (i < extra.length && extra[i] != null) ? extra[i].clone() : null;
            }
            inv.setExtraContents(fullExtra);

            // 5. Held Slot
            int slot = snapshot.getHeldItemSlot();
            // Only hotbar indexes 0 to 8 are valid. An out-of-range value keeps the current held
            // slot.
            if (slot >= 0 && slot < 9) {
                inv.setHeldItemSlot(slot);
            }

            // Apply Health, Hunger & XP
            AttributeInstance maxHealthAttr = target.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            // 20.0 is used when the player has no max-health attribute.
            double maxHealth = (maxHealthAttr != null) ? maxHealthAttr.getValue() : 20.0;

            // 1. Health: Handle NaN/Infinite/Death
            double health = snapshot.getHealth();
            boolean isDeathReason = snapshot.getReason().equalsIgnoreCase("DEATH");
            
            double processedHealth;
            // Example: a DEATH snapshot with health 0.5 gets the configured fallback health. If
            // that value is 0, negative, NaN or infinite, it falls back to maxHealth instead.
            if (Double.isNaN(health) || Double.isInfinite(health) || health <= 0.0 || (isDeathReason && health <= 0.5)) {
                processedHealth = plugin.getConfig().getDouble("inventory-rollback.fallback-health", maxHealth);
                if (processedHealth <= 0 || Double.isNaN(processedHealth) || Double.isInfinite(processedHealth)) {
                    processedHealth = maxHealth;
                }
            } else {
                processedHealth = health;
            }

            // 2. Health Cap
            double finalHealth = Math.min(processedHealth, maxHealth);
            // Health is first capped at the maximum, and then floored. Example: 30 with a max of
            // 20 sets 20. The 0.5 floor matters only when maxHealth is below it.
            target.setHealth(Math.max(0.5, finalHealth)); // Always at least half-heart if alive

            // 3. Hunger & 4. Saturation
            int food = snapshot.getFoodLevel();
            // An out-of-range food level resets to full (20) and is not clamped. Example: -3
            // becomes 20, not 0.
            if (food < 0 || food > 20) food = 20;
            target.setFoodLevel(food);

            float sat = snapshot.getSaturation();
            if (Float.isNaN(sat) || Float.isInfinite(sat) || sat < 0) sat = 0.0f;
            // Saturation is capped at the food level. Example: food 6 with saturation 10 sets 6.
            target.setSaturation(Math.min(sat, food));

            float exh = snapshot.getExhaustion();
            if (Float.isNaN(exh) || Float.isInfinite(exh) || exh < 0) exh = 0.0f;
            target.setExhaustion(Math.min(exh, 4.0f));

            int level = snapshot.getXpLevel();
            if (level < 0) level = 0;
            target.setLevel(level);

            float exp = snapshot.getXpProgress();
            // XP progress is a fraction of the current level, from 0 to 1. Any invalid value
            // resets it to 0.
            if (Float.isNaN(exp) || Float.isInfinite(exp) || exp < 0 || exp > 1.0f) exp = 0.0f;
            target.setExp(exp);

            int total = snapshot.getTotalExperience();
            if (total < 0) total = 0;
            target.setTotalExperience(total);

            target.updateInventory();

            // Logging
            logAudit(admin, target.getName(), uuid.toString(), snapshot.getSnapshotId(), snapshot.getReason());

            // The audit entry is written only on this success path.
            return null; // Success
        } catch (Throwable t) {
            plugin.getLogger().severe("Unexpected error restoring IRP snapshot: " + t.getMessage());
            t.printStackTrace();
            return "An unexpected error occurred during restoration: " + t.getMessage();
        } finally {
            restoringPlayers.remove(uuid);
        }
    }

    /**
     * IDs are five characters from a set of 36, about 60 million combinations. The loop draws
     * again until no ID in this player's list matches, ignoring case.
     */
    private String generateUniqueId(List<PlayerStateSnapshot> list) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random rand = new Random();
        StringBuilder sb = new StringBuilder();
        while (true) {
            sb.setLength(0);
            for (int i = 0; i < 5; i++) {
                sb.append(chars.charAt(rand.nextInt(chars.length())));
            }
            String id = sb.toString();
            
            boolean exists = false;
            for (PlayerStateSnapshot s : list) {
                if (s.getSnapshotId().equalsIgnoreCase(id)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) return id;
        }
    }

    /**
     * An ID of "default" uses the server time zone, and any other value goes to
     * TimeZone.getTimeZone, which yields GMT for IDs it does not recognise. The output uses a
     * 12-hour clock with an AM/PM marker.
     */
    public String formatTimestamp(long timestamp) {
        String tzStr = plugin.getConfig().getString("inventory-rollback.timezone", "default");
        java.util.TimeZone tz = tzStr.equalsIgnoreCase("default") ? 
                java.util.TimeZone.getDefault() : java.util.TimeZone.getTimeZone(tzStr);
        
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd MMM yyyy hh:mm a");
        sdf.setTimeZone(tz);
        return sdf.format(new java.util.Date(timestamp));
    }

    private void logAudit(String admin, String targetName, String targetUuid, String snapshotId, String reason) {
        // Appends one line per successful restore to irp_audit.log in the data folder, creating
        // the file if needed. A write failure only logs a warning and does not change the restore
        // result.
        if (!plugin.getConfig().getBoolean("inventory-rollback.audit-logging", true)) return;

        java.io.File logFile = new java.io.File(plugin.getDataFolder(), "irp_audit.log");
        String timestamp = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        String entry = String.format("[%s] Admin: %s | Target: %s (%s) | Snapshot: %s | Reason: %s", 
            timestamp, admin, targetName, targetUuid, snapshotId, reason);

        // Also log to console for immediate visibility
        plugin.getLogger().info("IRP Audit: " + entry);

        try {
            java.nio.file.Files.write(logFile.toPath(), Collections.singletonList(entry), 
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to write to IRP audit log: " + e.getMessage());
        }
    }
}
