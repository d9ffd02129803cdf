/*
 * Builds the chest-style menus that let an admin browse stored inventory snapshots and restore
 * one, and tracks which target players are locked for a restore. Navigation runs in five levels: a
 * paged player list, a per-player category screen, a paged list of one reason's snapshots, a
 * single snapshot preview, and a nine-slot confirmation. Each menu is tied to an IrpGuiHolder that
 * records the view name, admin, target, reason, snapshot id and page. The player list reads from
 * an in-memory summary cache that is filled lazily from the YAML files in the plugin's "irp"
 * folder. The other screens reload snapshots from storage each time they open.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.models.IrpGuiHolder;
import com.garbeto.rechelp.models.PlayerStateSnapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class IrpGuiManager {
    
    private final RecHelp plugin;
    // Restores in progress: target player UUID -> UUID of the admin performing it
    private final Map<UUID, UUID> activeRestores;
    
    // Cache of per-player backup summaries
    private final Map<UUID, PlayerBackupSummary> summaryCache = new ConcurrentHashMap<>();
    /**
     * Set to true once loadCache has run, even when the "irp" folder is missing. Only cleanup sets
     * it back to false, so the next scan rebuilds the summaries from disk.
     */
    private boolean cacheLoaded = false;

    /**
     * The restore-lock map is a plain HashMap, so the synchronized methods below are what
     * serialize access to it.
     */
    public IrpGuiManager(RecHelp plugin) {
        this.plugin = plugin;
        this.activeRestores = new HashMap<>();
    }
    
    /**
     * Checks if a specific player is currently having their inventory restored
     */
    public synchronized boolean isRestoreInProgress(UUID targetPlayerUuid) {
        // A locked target is reported as in progress no matter which admin holds the lock.
        return activeRestores.containsKey(targetPlayerUuid);
    }
    
    /**
     * Locks a target player so no other admin can restore them at the same time.
     */
    public synchronized boolean lockRestore(UUID targetPlayerUuid, UUID adminPlayerUuid) {
        // The check and the put happen under the same monitor, so when two admins race for one
        // target only one gets true. A second call from the admin who already holds the lock also
        // returns false.
        if (activeRestores.containsKey(targetPlayerUuid)) {
            return false;
        }
        activeRestores.put(targetPlayerUuid, adminPlayerUuid);
        return true;
    }
    
    /**
     * Unlocks a target player after restore or cancellation.
     */
    public synchronized void unlockRestore(UUID targetPlayerUuid) {
        // Removing a target that was never locked does nothing, so this can also be called on the
        // cancel path.
        activeRestores.remove(targetPlayerUuid);
    }
    
    /**
     * Releases every target whose lock value is this admin's UUID, so all restores that admin left
     * pending are freed at once.
     */
    public void cleanupAdminGUIs(Player admin) {
        UUID adminUuid = admin.getUniqueId();
        // Clear any restores locked by this admin
        activeRestores.entrySet().removeIf(entry -> entry.getValue().equals(adminUuid));
    }
    
    /**
     * Drops all restore locks and all cached summaries. The next scan then reloads from the YAML
     * files.
     */
    public void cleanup() {
        activeRestores.clear();
        summaryCache.clear();
        cacheLoaded = false;
    }
    
    /**
     * Quick pre-scanned summary for one player
     */
    public static class PlayerBackupSummary {
        /**
         * totalCount is the number of snapshots of any reason. The five reason counters cover only
         * DEATH, JOIN, QUIT, MANUAL and PRE_RESTORE, so their sum can be less than totalCount when
         * snapshots have other reasons.
         */
        public final UUID uuid;
        public final String username;
        public final int totalCount;
        public final int deathCount;
        public final int joinCount;
        public final int quitCount;
        public final int manualCount;
        public final int preRestoreCount;
        public final long lastSnapshotTime;
        
        public PlayerBackupSummary(UUID uuid, String username, int totalCount, int deathCount, int joinCount, int quitCount, int manualCount, int preRestoreCount, long lastSnapshotTime) {
            this.uuid = uuid;
            this.username = username;
            this.totalCount = totalCount;
            this.deathCount = deathCount;
            this.joinCount = joinCount;
            this.quitCount = quitCount;
            this.manualCount = manualCount;
            this.preRestoreCount = preRestoreCount;
            this.lastSnapshotTime = lastSnapshotTime;
        }
    }
    
    public synchronized void loadCache() {
        // A repeat call returns at once. scanPlayersWithBackups checks the flag without the lock,
        // and this check inside the synchronized method stops a second full reload.
        if (cacheLoaded) return;
        
        // Cleared before the scan so players whose files were deleted don't stay in the cache.
        summaryCache.clear();
        File irpDir = new File(plugin.getDataFolder(), "irp");
        if (!irpDir.exists()) {
            cacheLoaded = true;
            return;
        }
        
        // listFiles returns null when the path can't be listed, and the check below handles that
        // case.
        File[] yamlFiles = irpDir.listFiles((dir, name) -> name.endsWith(".yml"));
        if (yamlFiles != null) {
            for (File yamlFile : yamlFiles) {
                String filename = yamlFile.getName();
                // Drops the four characters of ".yml" to leave the base name, for example
                // "<uuid>.yml" becomes "<uuid>".
                String uuidString = filename.substring(0, filename.length() - 4);
                try {
                    // Files whose base name is not a valid UUID throw IllegalArgumentException and
                    // are skipped without a message.
                    UUID uuid = UUID.fromString(uuidString);
                    updateCacheForPlayer(uuid);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        cacheLoaded = true;
    }
    
    /**
     * Rebuilds one player's summary from storage. It can be called on its own to refresh a single
     * entry without a full reload.
     */
    public void updateCacheForPlayer(UUID uuid) {
        List<PlayerStateSnapshot> snapshots = plugin.getInventoryRollbackManager().getStorage().loadSnapshots(uuid);
        // When a player has no snapshots left, their entry is removed so they drop out of the
        // player list.
        if (snapshots.isEmpty()) {
            summaryCache.remove(uuid);
            return;
        }
        
        // The display name is taken from the first snapshot in the storage order.
        String username = snapshots.get(0).getUsername();
        int totalCount = snapshots.size();
        int deathCount = 0;
        int joinCount = 0;
        int quitCount = 0;
        int manualCount = 0;
        int preRestoreCount = 0;
        long lastTime = 0;
        
        for (PlayerStateSnapshot snap : snapshots) {
            // The reason is matched after upper-casing, so "death" and "Death" both count as
            // DEATH. A reason outside the five cases still counts in totalCount.
            switch (snap.getReason().toUpperCase()) {
                case "DEATH":
                    deathCount++;
                    break;
                case "JOIN":
                    joinCount++;
                    break;
                case "QUIT":
                    quitCount++;
                    break;
                case "MANUAL":
                    manualCount++;
                    break;
                case "PRE_RESTORE":
                    preRestoreCount++;
                    break;
            }
            // Keeps the largest timestamp seen. Because it starts at 0, a player whose timestamps
            // are all zero or negative gets 0.
            if (snap.getTimestamp() > lastTime) {
                lastTime = snap.getTimestamp();
            }
        }
        
        summaryCache.put(uuid, new PlayerBackupSummary(uuid, username, totalCount, deathCount, joinCount, quitCount, manualCount, preRestoreCount, lastTime));
    }
    
    public List<PlayerBackupSummary> scanPlayersWithBackups() {
        if (!cacheLoaded) {
            loadCache();
        }
        // Copies the cache values so the sort doesn't touch the shared map. Ordering is by
        // lower-cased username, so "alex" and "Alex" sort together.
        List<PlayerBackupSummary> results = new ArrayList<>(summaryCache.values());
        results.sort(Comparator.comparing(p -> p.username.toLowerCase()));
        return results;
    }

    // --- GUI BUILDERS ---
    
    private void fillBorders(Inventory inv) {
        // The two edge panes are built once and shared across slots. The inner gray pane is built
        // fresh for each slot.
        ItemStack cyanPane = createItem(Material.CYAN_STAINED_GLASS_PANE, "§7");
        ItemStack yellowPane = createItem(Material.YELLOW_STAINED_GLASS_PANE, "§7");
        int size = inv.getSize();
        for (int i = 0; i < size; i++) {
            // A slot is on the edge if it is in the first or last row, or in the first or last
            // column. For a 54-slot inventory that is 0–8, 45–53, and every i with i % 9 equal to
            // 0 or 8.
            if (i < 9 || i >= size - 9 || i % 9 == 0 || i % 9 == 8) {
                // Only the four corners turn yellow: for size 54 these are slots 0, 8, 45 and 53.
                // The other edge slots are cyan, and all inner slots are gray.
                if (i == 0 || i == 8 || i == size - 9 || i == size - 1) {
                    inv.setItem(i, yellowPane);
                } else {
                    inv.setItem(i, cyanPane);
                }
            } else {
                inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, "§7"));
            }
        }
    }

    // --- PAGE 1: PLAYERS LIST ---
    public void openPlayersGui(Player admin, int page) {
        List<PlayerBackupSummary> players = scanPlayersWithBackups();
        // Slots 0–44 hold the heads and row 45–53 holds navigation. For example, 100 players give
        // ceil(100/45) = 3 pages.
        int itemsPerPage = 45;
        int totalPages = (int) Math.ceil((double) players.size() / itemsPerPage);
        // With no players the count would be 0, so it is raised to 1 and an empty first page still
        // opens.
        if (totalPages < 1) totalPages = 1;
        // Out-of-range page requests are clamped instead of rejected. For example, page 7 of 3
        // shows page 3.
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;
        
        IrpGuiHolder holder = new IrpGuiHolder("PLAYERS", admin.getUniqueId(), null, null, null, page);
        // The holder is created before the inventory, so setInventory below links it back once the
        // inventory exists.
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("§bRollback §f» §6Players List"));
        holder.setInventory(inv);
        
        ItemStack cyanPane = createItem(Material.CYAN_STAINED_GLASS_PANE, "§7");
        // These fill the bottom row around the three control slots 45, 49 and 53.
        for (int i = 46; i <= 48; i++) inv.setItem(i, cyanPane);
        for (int i = 50; i <= 52; i++) inv.setItem(i, cyanPane);
        
        if (page > 1) {
            // On page 1 the left arrow becomes "Back to Home" and on later pages it goes back one
            // page. Both use slot 45.
            inv.setItem(45, createItem(Material.ARROW, "§e« Previous Page", Arrays.asList("§7Go to page " + (page - 1))));
        } else {
            inv.setItem(45, createItem(Material.ARROW, "§e« Back to Home", Arrays.asList("§7Return to the main dashboard.")));
        }
        
        if (page < totalPages) {
            inv.setItem(53, createItem(Material.ARROW, "§eNext Page »", Arrays.asList("§7Go to page " + (page + 1))));
        } else {
            inv.setItem(53, createItem(Material.BARRIER, "§cClose", Arrays.asList("§7Exit the interface.")));
        }
        
        inv.setItem(49, createItem(Material.PAPER, "§ePage " + page + " of " + totalPages, Arrays.asList("§7Total players: " + players.size())));
        
        // Page 3 of 100 players gives startIndex 90 and endIndex min(135, 100) = 100, so heads
        // fill slots 0–9.
        int startIndex = (page - 1) * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, players.size());
        
        for (int i = startIndex; i < endIndex; i++) {
            PlayerBackupSummary summary = players.get(i);
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            // The head and its lore are skipped if the item has no meta. The plain head is still
            // placed.
            if (meta != null) {
                OfflinePlayer offPlayer = Bukkit.getOfflinePlayer(summary.uuid);
                meta.setOwningPlayer(offPlayer);
                meta.displayName(Component.text("§e" + summary.username));
                List<Component> lore = new ArrayList<>();
                lore.add(Component.text("§7Total Backups: §f" + summary.totalCount));
                lore.add(Component.text("§7Deaths: §f" + summary.deathCount));
                lore.add(Component.text("§7Joins: §f" + summary.joinCount));
                lore.add(Component.text("§7Quits: §f" + summary.quitCount));
                lore.add(Component.text(""));
                lore.add(Component.text("§aClick to view backups"));
                meta.lore(lore);
                head.setItemMeta(meta);
            }
            // Subtracting startIndex maps the list index onto slots 0–44 of the current page.
            inv.setItem(i - startIndex, head);
        }
        admin.openInventory(inv);
    }

    // --- PAGE 2: PLAYER DATA ---
    public void openPlayerDataGui(Player admin, UUID targetUuid) {
        // Loads fresh from storage instead of the summary cache, so counts match the files at the
        // moment the screen opens.
        List<PlayerStateSnapshot> snapshots = plugin.getInventoryRollbackManager().getStorage().loadSnapshots(targetUuid);
        if (snapshots.isEmpty()) {
            // Returns without opening a menu, and the admin only gets the chat message.
            admin.sendMessage(plugin.getMessagePrefix() + "§cThis player has no stored IRP snapshots.");
            return;
        }
        
        String username = snapshots.get(0).getUsername();
        int totalCount = snapshots.size();
        int deathCount = 0;
        int joinCount = 0;
        int quitCount = 0;
        int manualCount = 0;
        int preRestoreCount = 0;
        long lastTime = 0;
        
        // Same counting rules as updateCacheForPlayer: reasons are matched upper-case, and the
        // latest timestamp is kept from a start of 0.
        for (PlayerStateSnapshot snap : snapshots) {
            switch (snap.getReason().toUpperCase()) {
                case "DEATH":
                    deathCount++;
                    break;
                case "JOIN":
                    joinCount++;
                    break;
                case "QUIT":
                    quitCount++;
                    break;
                case "MANUAL":
                    manualCount++;
                    break;
                case "PRE_RESTORE":
                    preRestoreCount++;
                    break;
            }
            if (snap.getTimestamp() > lastTime) {
                lastTime = snap.getTimestamp();
            }
        }
        
        // The page is fixed at 1 because this screen has no paging.
        IrpGuiHolder holder = new IrpGuiHolder("PLAYER_DATA", admin.getUniqueId(), targetUuid, null, null, 1);
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("§bRollback §f» §6" + username));
        holder.setInventory(inv);
        
        // Borders go in first so the buttons placed after them overwrite slots 10, 12–16, 45 and
        // 53.
        fillBorders(inv);
        
        // 1. Player Head (10)
        ItemStack playerHead = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta headMeta = (SkullMeta) playerHead.getItemMeta();
        if (headMeta != null) {
            headMeta.setOwningPlayer(Bukkit.getOfflinePlayer(targetUuid));
            headMeta.displayName(Component.text("§bPlayer Profile"));
            OfflinePlayer offPlayer = Bukkit.getOfflinePlayer(targetUuid);
            // The status is read when the menu is built and is not updated while it stays open.
            String statusLabel = offPlayer.isOnline() ? "§aONLINE" : "§cOFFLINE";
            String lastTimeFormatted = plugin.getInventoryRollbackManager().formatTimestamp(lastTime);
            List<Component> lore = Arrays.asList(
                Component.text("§7Name: §e" + username),
                Component.text("§7Status: " + statusLabel),
                Component.text("§7Total Snapshots: §f" + totalCount),
                Component.text("§7Last Snapshot: §f" + lastTimeFormatted)
            );
            headMeta.lore(lore);
            playerHead.setItemMeta(headMeta);
        }
        inv.setItem(10, playerHead);
        
        // 2. Death Backups (12)
        inv.setItem(12, createItem(Material.BONE, "§cDeath Backups", Arrays.asList(
            "§7Saved when the player died.",
            "§7Backups: §f" + deathCount,
            "",
            "§aClick to view"
        )));
        
        // 3. Join Backups (13)
        boolean onJoinEnabled = plugin.getConfig().getBoolean("inventory-rollback.snapshots.on-join", true);
        List<String> joinLore = new ArrayList<>();
        joinLore.add("§7Saved when the player joined.");
        if (!onJoinEnabled) {
            joinLore.add("§cJoin snapshots are disabled");
        }
        joinLore.add("§7Backups: §f" + joinCount);
        joinLore.add("");
        joinLore.add("§aClick to view");
        inv.setItem(13, createItem(Material.OAK_SAPLING, "§aJoin Backups", joinLore));
        
        // 4. Quit Backups (14)
        inv.setItem(14, createItem(Material.RED_BED, "§6Quit Backups", Arrays.asList(
            "§7Saved when the player left the server.",
            "§7Backups: §f" + quitCount,
            "",
            "§aClick to view"
        )));
        
        // 5. Manual Backups (15)
        inv.setItem(15, createItem(Material.CHEST, "§eManual Backups", Arrays.asList(
            "§7Saved manually.",
            "§7Backups: §f" + manualCount,
            "",
            "§aClick to view"
        )));
        
        // 6. Pre-Restore Backups (16)
        inv.setItem(16, createItem(Material.REDSTONE, "§dPre-Restore Backups", Arrays.asList(
            "§7Saved before a restore.",
            "§7Backups: §f" + preRestoreCount,
            "",
            "§aClick to view"
        )));
        
        // Footer
        inv.setItem(45, createItem(Material.ARROW, "§e« Back to Player List", Arrays.asList("§7Return to the players directory.")));
        inv.setItem(53, createItem(Material.BARRIER, "§cClose", Arrays.asList("§7Exit the interface.")));
        
        admin.openInventory(inv);
    }

    // --- PAGE 3: BACKUPS LIST ---
    public void openBackupListGui(Player admin, UUID targetUuid, String reason, int page) {
        List<PlayerStateSnapshot> allSnapshots = plugin.getInventoryRollbackManager().getStorage().loadSnapshots(targetUuid);
        if (allSnapshots.isEmpty()) {
            admin.sendMessage(plugin.getMessagePrefix() + "§cThis player has no backups.");
            return;
        }
        
        String username = allSnapshots.get(0).getUsername();
        // Matching ignores case, so the reason passed in may be "death" or "DEATH".
        List<PlayerStateSnapshot> filtered = new ArrayList<>();
        for (PlayerStateSnapshot snap : allSnapshots) {
            if (snap.getReason().equalsIgnoreCase(reason)) {
                filtered.add(snap);
            }
        }
        
        // Sort descending by timestamp (newest first)
        filtered.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        
        int itemsPerPage = 45;
        // A reason with no snapshots still gives one empty page, because the count is raised to 1
        // below.
        int totalPages = (int) Math.ceil((double) filtered.size() / itemsPerPage);
        if (totalPages < 1) totalPages = 1;
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;
        
        // Capitalize reason for title (e.g. DEATH -> Death)
        String reasonTitle = reason.substring(0, 1).toUpperCase() + reason.substring(1).toLowerCase();
        
        // The holder keeps the reason as passed in, not the normalised title.
        IrpGuiHolder holder = new IrpGuiHolder("BACKUP_LIST", admin.getUniqueId(), targetUuid, reason, null, page);
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text(reasonTitle + " Backups - " + username));
        holder.setInventory(inv);
        
        ItemStack cyanPane = createItem(Material.CYAN_STAINED_GLASS_PANE, "§7");
        for (int i = 46; i <= 48; i++) inv.setItem(i, cyanPane);
        for (int i = 50; i <= 52; i++) inv.setItem(i, cyanPane);
        
        if (page > 1) {
            inv.setItem(45, createItem(Material.ARROW, "§e« Previous Page", Arrays.asList("§7Go to page " + (page - 1))));
        } else {
            // On page 1 the left arrow returns to the category screen instead of a previous page.
            inv.setItem(45, createItem(Material.ARROW, "§e« Back to Categories", Arrays.asList("§7Return to category menu.")));
        }
        
        if (page < totalPages) {
            inv.setItem(53, createItem(Material.ARROW, "§eNext Page »", Arrays.asList("§7Go to page " + (page + 1))));
        } else {
            inv.setItem(53, createItem(Material.BARRIER, "§cClose", Arrays.asList("§7Exit the interface.")));
        }
        
        inv.setItem(49, createItem(Material.PAPER, "§ePage " + page + " of " + totalPages, Arrays.asList("§7Total backups: " + filtered.size())));
        
        int startIndex = (page - 1) * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, filtered.size());
        
        for (int i = startIndex; i < endIndex; i++) {
            PlayerStateSnapshot snap = filtered.get(i);
            String dateTime = plugin.getInventoryRollbackManager().formatTimestamp(snap.getTimestamp());
            String date = dateTime;
            String time = "";
            // If the formatted timestamp splits into at least five space-separated tokens, the
            // first three become the date and tokens four and five the time. For example, "a b c d
            // e" gives date "a b c" and time "d e". Otherwise the whole string is the date and the
            // time is empty.
            String[] parts = dateTime.split(" ");
            if (parts.length >= 5) {
                date = parts[0] + " " + parts[1] + " " + parts[2];
                time = parts[3] + " " + parts[4];
            }
            // Health is stored in half-heart points, so 17.0 shows as "8.5 Hearts".
            double hearts = snap.getHealth() / 2.0;
            ItemStack backupItem = createItem(Material.CHEST, "§eBackup #" + snap.getSnapshotId(), Arrays.asList(
                "§7ID: §f" + snap.getSnapshotId(),
                "§7Date: §f" + date,
                "§7Time: §f" + time,
                "§7World: §f" + snap.getWorldName(),
                "§7XP Level: §f" + snap.getXpLevel(),
                "§7Health: §f" + String.format("%.1f", hearts) + " Hearts",
                "§7Food: §f" + snap.getFoodLevel() + "/20",
                "",
                "§aClick to preview"
            ));
            // Subtracting startIndex maps the list index onto slots 0–44 of the current page.
            inv.setItem(i - startIndex, backupItem);
        }
        admin.openInventory(inv);
    }

    // --- PAGE 4: PREVIEW ---
    public void openPreviewGui(Player admin, UUID targetUuid, String snapshotId) {
        List<PlayerStateSnapshot> snapshots = plugin.getInventoryRollbackManager().getStorage().loadSnapshots(targetUuid);
        PlayerStateSnapshot snapshot = null;
        for (PlayerStateSnapshot snap : snapshots) {
            // Ids are compared ignoring case, and the first match in storage order wins.
            if (snap.getSnapshotId().equalsIgnoreCase(snapshotId)) {
                snapshot = snap;
                break;
            }
        }
        
        if (snapshot == null) {
            // Reached when the id is not found, for example if the snapshot was removed after the
            // list was built.
            admin.sendMessage(plugin.getMessagePrefix() + "§cThis backup no longer exists.");
            return;
        }
        
        // The holder takes its reason from the snapshot, not from the list screen, so the preview
        // stays tied to the stored record.
        IrpGuiHolder holder = new IrpGuiHolder("PREVIEW", admin.getUniqueId(), targetUuid, snapshot.getReason(), snapshotId, 1);
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("Inventory Preview - " + snapshot.getUsername()));
        holder.setInventory(inv);
        
        ItemStack[] backupStorage = snapshot.getStorageContents();
        ItemStack[] backupArmor = snapshot.getArmorContents();
        ItemStack[] backupExtra = snapshot.getExtraContents();
        
        // Row 1: Armor & Offhand (0-4)
        // Helmet (0)
        inv.setItem(0, backupArmor.length > 3 && backupArmor[3] != null ? backupArmor[3].clone() : createItem(Material.RED_STAINED_GLASS_PANE, "§cNo Helmet"));
        // Chestplate (1)
        inv.setItem(1, backupArmor.length > 2 && backupArmor[2] != null ? backupArmor[2].clone() : createItem(Material.RED_STAINED_GLASS_PANE, "§cNo Chestplate"));
        // Leggings (2)
        inv.setItem(2, backupArmor.length > 1 && backupArmor[1] != null ? backupArmor[1].clone() : createItem(Material.RED_STAINED_GLASS_PANE, "§cNo Leggings"));
        // Boots (3)
        inv.setItem(3, backupArmor.length > 0 && backupArmor[0] != null ? backupArmor[0].clone() : createItem(Material.RED_STAINED_GLASS_PANE, "§cNo Boots"));
        // Offhand (4)
        inv.setItem(4, backupExtra.length > 0 && backupExtra[0] != null ? backupExtra[0].clone() : createItem(Material.RED_STAINED_GLASS_PANE, "§cNo Offhand"));
        
        // Row 1: Stats Info (6-8)
        double healthVal = snapshot.getHealth() / 2.0;
        // Both values are halved to convert health points to hearts. For example, a max health of
        // 20.0 shows as "10.0 Hearts".
        double maxHealthVal = snapshot.getMaxHealth() / 2.0;
        inv.setItem(6, createItem(Material.APPLE, "§cHealth Info", Arrays.asList(
            "§7Health: §c" + String.format("%.1f", healthVal) + " Hearts",
            "§7Max Health: §c" + String.format("%.1f", maxHealthVal) + " Hearts"
        )));
        inv.setItem(7, createItem(Material.BREAD, "§6Food Info", Arrays.asList(
            "§7Hunger: §6" + snapshot.getFoodLevel() + "/20",
            "§7Saturation: §6" + String.format("%.1f", snapshot.getSaturation())
        )));
        // Progress is a fraction of the current level, scaled by 100, so 0.25 shows as "25.0%".
        inv.setItem(8, createItem(Material.EXPERIENCE_BOTTLE, "§aXP Info", Arrays.asList(
            "§7XP Level: §a" + snapshot.getXpLevel(),
            "§7XP Progress: §a" + String.format("%.1f%%", snapshot.getXpProgress() * 100.0f),
            "§7Total XP: §a" + snapshot.getTotalExperience()
        )));
        
        // Row 2: Back button (9)
        inv.setItem(9, createItem(Material.BARRIER, "§cBack to List", Arrays.asList("§7Go back")));
        
        // Row 2: Snapshot Details (13) & Restore Button (17)
        String dateTimePreview = plugin.getInventoryRollbackManager().formatTimestamp(snapshot.getTimestamp());
        String datePreview = dateTimePreview;
        String timePreview = "";
        String[] previewParts = dateTimePreview.split(" ");
        // Splits the timestamp into date and time the same way as the backup list.
        if (previewParts.length >= 5) {
            datePreview = previewParts[0] + " " + previewParts[1] + " " + previewParts[2];
            timePreview = previewParts[3] + " " + previewParts[4];
        }
        inv.setItem(13, createItem(Material.PAPER, "§eSnapshot Details", Arrays.asList(
            "§7ID: §f" + snapshot.getSnapshotId(),
            "§7Reason: §f" + snapshot.getReason(),
            "§7Date: §f" + datePreview,
            "§7Time: §f" + timePreview,
            "§7World: §f" + snapshot.getWorldName()
        )));
        inv.setItem(17, createItem(Material.LIME_CONCRETE, "§aRestore This Backup", Arrays.asList(
            "§7Click to restore this backup to",
            "§7the online player: §f" + snapshot.getUsername() + "§7.",
            "",
            "§cRequires player to be online!"
        )));
        
        // Row 2: filler panes (10-12, 14-16)
        ItemStack grayPane = createItem(Material.GRAY_STAINED_GLASS_PANE, "§7");
        // Slot 5 is left empty. Slots 10–12 and 14–16 are filled so only the back, details and
        // restore items are in row 2.
        for (int i = 10; i <= 12; i++) inv.setItem(i, grayPane);
        for (int i = 14; i <= 16; i++) inv.setItem(i, grayPane);
        
        // Rows 3-5: Main Inventory (18-44)
        for (int i = 9; i < 36; i++) {
            // Storage indices 9–35 are the main inventory. Adding 9 maps them to preview slots
            // 18–44, so index 9 lands in slot 18. Empty or absent entries leave the slot blank.
            if (i < backupStorage.length && backupStorage[i] != null) {
                inv.setItem(i + 9, backupStorage[i].clone());
            }
        }
        
        // Row 6: Hotbar (45-53)
        for (int i = 0; i < 9; i++) {
            // Storage indices 0–8 are the hotbar, shown in the bottom row 45–53 below the main
            // inventory as in the player's own screen.
            if (i < backupStorage.length && backupStorage[i] != null) {
                inv.setItem(i + 45, backupStorage[i].clone());
            }
        }
        
        admin.openInventory(inv);
    }

    // --- PAGE 5: CONFIRM ---
    public void openConfirmGui(Player admin, UUID targetUuid, String snapshotId) {
        List<PlayerStateSnapshot> snapshots = plugin.getInventoryRollbackManager().getStorage().loadSnapshots(targetUuid);
        PlayerStateSnapshot snapshot = null;
        for (PlayerStateSnapshot snap : snapshots) {
            if (snap.getSnapshotId().equalsIgnoreCase(snapshotId)) {
                snapshot = snap;
                break;
            }
        }
        
        if (snapshot == null) {
            admin.sendMessage(plugin.getMessagePrefix() + "§cThis backup no longer exists.");
            return;
        }
        
        IrpGuiHolder holder = new IrpGuiHolder("CONFIRM", admin.getUniqueId(), targetUuid, snapshot.getReason(), snapshotId, 1);
        // A single-row inventory: yellow ends at 0 and 8, cyan spacers at 1, 3, 5 and 7, and the
        // three buttons at 2, 4 and 6.
        Inventory inv = Bukkit.createInventory(holder, 9, Component.text("Confirm Inventory Restore"));
        holder.setInventory(inv);
        
        ItemStack yellowPane = createItem(Material.YELLOW_STAINED_GLASS_PANE, "§7");
        ItemStack cyanPane = createItem(Material.CYAN_STAINED_GLASS_PANE, "§7");
        inv.setItem(0, yellowPane);
        inv.setItem(1, cyanPane);
        inv.setItem(3, cyanPane);
        inv.setItem(5, cyanPane);
        inv.setItem(7, cyanPane);
        inv.setItem(8, yellowPane);
        
        // Confirm button (2)
        inv.setItem(2, createItem(Material.LIME_CONCRETE, "§a§lCONFIRM RESTORE", Arrays.asList(
            "§7This will replace §e" + snapshot.getUsername() + "§7's current",
            "§7inventory and player state with snapshot §b#" + snapshot.getSnapshotId() + "§7.",
            "",
            "§dA PRE_RESTORE backup will be created automatically."
        )));
        
        // Summary (4)
        String date = plugin.getInventoryRollbackManager().formatTimestamp(snapshot.getTimestamp());
        // Here the full formatted timestamp is shown without the date/time split used on the other
        // screens.
        inv.setItem(4, createItem(Material.PAPER, "§eBackup Summary", Arrays.asList(
            "§7Player: §f" + snapshot.getUsername(),
            "§7Snapshot ID: §f" + snapshot.getSnapshotId(),
            "§7Reason: §f" + snapshot.getReason(),
            "§7Date: §f" + date
        )));
        
        // Cancel button (6)
        inv.setItem(6, createItem(Material.RED_CONCRETE, "§c§lCANCEL", Arrays.asList(
            "§7Return to preview screen"
        )));
        
        admin.openInventory(inv);
    }
    
    private ItemStack createItem(Material mat, String name) {
        // Delegates with an empty lore list, so the item gets an empty lore.
        return createItem(mat, name, new ArrayList<>());
    }
    
    private ItemStack createItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // If the material yields no meta, the item is returned without a name or lore.
        if (meta != null) {
            // Each string, including its § codes, is wrapped as-is in one text component, and each
            // lore string becomes one line.
            meta.displayName(Component.text(name));
            List<Component> comps = new ArrayList<>();
            for (String s : lore) {
                comps.add(Component.text(s));
            }
            meta.lore(comps);
            item.setItemMeta(meta);
        }
        return item;
    }
}
