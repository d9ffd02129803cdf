/*
 * Builds the RecHelp dashboard's chest menus and opens them for a player, and keeps two small
 * per-player state stores keyed by UUID. Each open method creates a DashboardGuiHolder tagged with
 * a menu name and the viewer's UUID, makes an inventory owned by that holder, links the inventory
 * back to it, paints the frame with fillBorders, then overwrites chosen slots with buttons made by
 * createItem or hand-built player heads before opening it. Status lines are read at open time from
 * other managers reached through the plugin, from the config and from the server. The search flag
 * set and the chat-prompt map change only through their own set and clear methods.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.models.DashboardGuiHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Menus are rebuilt from scratch on every open call and this class keeps no reference to them, so
 * any change in live state shows up only when a menu is opened again.
 */
public class DashboardGuiManager {

    /**
     * Entry point to the other managers (recording, chat, god mode, freeze, visibility, server
     * lock, kits, saved locations), to the config and to the plugin description used for version
     * lines.
     */
    private final RecHelp plugin;
    /**
     * UUIDs of players flagged by setSearchActive; a UUID stays in the set until clearSearchActive
     * removes it, and adding it twice has no extra effect.
     */
    private final Set<UUID> searchActive = new HashSet<>();

    public DashboardGuiManager(RecHelp plugin) {
        this.plugin = plugin;
    }

    /**
     * True only between setSearchActive and clearSearchActive for the same UUID; an unknown or
     * cleared UUID returns false.
     */
    public boolean isSearchActive(UUID uuid) {
        return searchActive.contains(uuid);
    }

    public void setSearchActive(UUID uuid) {
        searchActive.add(uuid);
    }

    public void clearSearchActive(UUID uuid) {
        searchActive.remove(uuid);
    }

    /**
     * Builds a button of the given material with a plain-text display name and one lore line per
     * extra string, so an empty string gives a blank spacer line. The legacy section-sign color
     * codes are kept inside the text as given.
     */
    private ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // If the item has no meta, the stack is returned as a bare item with no name or lore.
        if (meta != null) {
            meta.displayName(Component.text(name));
            // A null or empty lore array leaves the item's lore unset instead of writing an empty
            // list.
            if (lore != null && lore.length > 0) {
                List<Component> lines = new ArrayList<>();
                for (String s : lore) {
                    lines.add(Component.text(s));
                }
                meta.lore(lines);
            }
            // getItemMeta hands back a copy, so the name and lore only reach the stack once the
            // meta is written back here.
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Paints every slot of a 9-wide inventory: yellow panes on the four corners, cyan panes on the
     * remaining top row, bottom row and side columns, and gray panes in the interior. Because it
     * fills every slot, the open methods call it right after creating the inventory and only then
     * place their buttons over it.
     */
    private void fillBorders(Inventory inv) {
        // The name is just a gray color code, so the panes show an almost empty tooltip when
        // hovered.
        ItemStack cyanPane = createItem(Material.CYAN_STAINED_GLASS_PANE, "§7");
        ItemStack yellowPane = createItem(Material.YELLOW_STAINED_GLASS_PANE, "§7");
        // The bottom-row tests use the real size, so the same code frames both 27-slot and 54-slot
        // menus.
        int size = inv.getSize();
        // For 54 slots the corners are 0, 8, 45 and 53; for 27 slots they are 0, 8, 18 and 26.
        for (int i = 0; i < size; i++) {
            // Corner slots (yellow)
            if (i == 0 || i == 8 || i == size - 9 || i == size - 1) {
                // The corner test runs first, so corner slots also matching the edge tests stay
                // yellow. Example for size 27: slot 18 is size minus 9, so it is yellow, while
                // slot 9 (9 % 9 == 0) is cyan.
                inv.setItem(i, yellowPane);
            } else if (i < 9 || i >= size - 9 || i % 9 == 0 || i % 9 == 8) {
                // Top row, bottom row and side edges
                inv.setItem(i, cyanPane);
            } else {
                // A fresh gray pane is built for each interior slot, while the yellow and cyan
                // panes are one stack each, reused for every border slot.
                inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, "§7")); // center filler
            }
        }
    }

    // =========================================================================
    // HOME DASHBOARD MENU (54 slots)
    // =========================================================================
    public void openDashboard(Player player) {
        // The tag "DASHBOARD" and the viewer's UUID are what set this holder apart from the ones
        // the other open methods build.
        DashboardGuiHolder holder = new DashboardGuiHolder("DASHBOARD", player.getUniqueId());
        // Six rows of nine; the title carries legacy color codes inside a plain text component.
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("§bRecHelp §f- §6Dashboard"));
        // The holder has to exist before the inventory can be created with it as owner, so the
        // link back from holder to inventory is set only afterwards.
        holder.setInventory(inv);

        // Framing runs before the buttons so that slots 10 to 33 and 49 overwrite the panes
        // instead of being covered by them.
        fillBorders(inv);

        // Inner Row 1: Global Search Finder
        inv.setItem(10, createItem(Material.COMPASS, "§b🔍 Tool Search Finder",
                "§7Search for RecHelp tools by keywords",
                "§7using instant chat-query filter.",
                "",
                "§6» Click to Search"));

        // Inner Row 1: Core Modules
        inv.setItem(11, createItem(Material.SPYGLASS, "§b🎬 Recording Controls",
                "§7Manage active recording sessions,",
                "§7countdown sequence, and status.",
                "",
                "§6» Click to open"));

        inv.setItem(12, createItem(Material.RECOVERY_COMPASS, "§b💾 Inventory Rollback (IRP)",
                "§7Restore player state, inventory, equipment,",
                "§7and stats from automatic backups.",
                "",
                "§6» Click to open"));

        inv.setItem(13, createItem(Material.BUNDLE, "§b🎒 Kit Manager",
                "§7Save, give, and manage developer",
                "§7recording gear kits.",
                "",
                "§6» Click to open"));

        // Player heads are built by hand instead of through createItem because the owner has to be
        // set on the skull meta.
        ItemStack playerHead = new ItemStack(Material.PLAYER_HEAD);
        // The cast assumes a player head always carries skull meta; the null check below only
        // covers a missing meta.
        org.bukkit.inventory.meta.SkullMeta skullMeta = (org.bukkit.inventory.meta.SkullMeta) playerHead.getItemMeta();
        if (skullMeta != null) {
            // Owning player is the viewer, so the button shows the viewer's own face.
            skullMeta.setOwningPlayer(player);
            skullMeta.displayName(Component.text("§b👥 Player Controls"));
            skullMeta.lore(java.util.Arrays.asList(
                    Component.text("§7Configure actor visibility maps"),
                    Component.text("§7and physical overhead nametag displays."),
                    Component.text(""),
                    Component.text("§6» Click to open")
            ));
            playerHead.setItemMeta(skullMeta);
        }
        // Slot 14 sits between the kit button at 13 and the world button at 15 in the second row.
        inv.setItem(14, playerHead);

        inv.setItem(15, createItem(Material.CLOCK, "§b🌍 World Settings",
                "§7Quick weather locking, daytime",
                "§7switches, and environment details.",
                "",
                "§6» Click to open"));

        // Inner Row 3: Favorites
        inv.setItem(19, createItem(Material.SUNFLOWER, "§e⭐ Favorite: Set Day",
                "§7Sets world time to Day globally.",
                "",
                "§6» Click to Apply"));

        inv.setItem(20, createItem(Material.CLOCK, "§9⭐ Favorite: Set Night",
                "§7Sets world time to Night globally.",
                "",
                "§6» Click to Apply"));

        inv.setItem(21, createItem(Material.TNT, "§c⭐ Favorite: Clear Drops",
                "§7Remove ground dropped item entities.",
                "",
                "§6» Click to Clear"));

        inv.setItem(22, createItem(Material.FEATHER, "§b⭐ Favorite: Chunk Manager",
                "§7Configure server view distance levels.",
                "",
                "§6» Click to open"));

        inv.setItem(23, createItem(Material.ENDER_EYE, "§c⭐ Favorite: Hide Players",
                "§7Globally hide player characters.",
                "",
                "§6» Click to Apply"));

        inv.setItem(24, createItem(Material.ENDER_PEARL, "§a⭐ Favorite: Show Players",
                "§7Globally show player characters.",
                "",
                "§6» Click to Apply"));

        inv.setItem(25, createItem(Material.GOLDEN_APPLE, "§6⭐ Favorite: Toggle God Mode",
                "§7Toggle half-heart protection buffer.",
                "",
                "§6» Click to Toggle"));

        // Inner Row 4: System & Admin
        inv.setItem(28, createItem(Material.COMPARATOR, "§b⚡ Performance Tools",
                "§7Change render/view distance settings,",
                "§7and manage server load limits.",
                "",
                "§6» Click to open"));

        inv.setItem(29, createItem(Material.SHIELD, "§b🛡 Admin Utilities",
                "§7Clear dropped entities, freeze player",
                "§7inputs, and toggle god modes.",
                "",
                "§6» Click to open"));

        inv.setItem(30, createItem(Material.ANVIL, "§b⚙ Plugin Settings",
                "§7Information about RecHelp, version,",
                "§7developer parameters, and GUI settings.",
                "",
                "§6» Click to open"));

        inv.setItem(31, createItem(Material.KNOWLEDGE_BOOK, "§b❓ Help & Guide",
                "§7Open the RecHelp documentation,",
                "§7sub-system commands, and permissions.",
                "",
                "§6» Click to open"));

        inv.setItem(32, createItem(Material.IRON_DOOR, "§b🔒 Server Lock",
                "§7Lock the server for private recording",
                "§7sessions. Restrict incoming connections.",
                "",
                "§6» Click to open"));

        inv.setItem(33, createItem(Material.COMPASS, "§b📍 SYT Locations",
                "§7Manage and teleport to custom",
                "§7saved recording coordinates.",
                "",
                "§6» Click to open"));

        // Slot 49 is the middle of the bottom border row, so the close button replaces a cyan
        // pane.
        inv.setItem(49, createItem(Material.BARRIER, "§cClose Dashboard", "§7Exit the interface."));

        // Opening comes last so the player sees the fully filled inventory.
        player.openInventory(inv);
    }

    // =========================================================================
    // RECORDING MANAGEMENT MENU (54 slots)
    // =========================================================================
    public void openRecordingMenu(Player player) {
        // Same holder-then-inventory sequence as the home menu, tagged "RECORDING".
        DashboardGuiHolder holder = new DashboardGuiHolder("RECORDING", player.getUniqueId());
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("§bDashboard §f» §6Recording Center"));
        holder.setInventory(inv);

        fillBorders(inv);

        // Recording and chat-lock state are read once here and reused by several buttons, so the
        // lore is a snapshot taken at open time.
        boolean isActive = plugin.getRecordingManager().isRecordingActive();
        boolean isChatLocked = plugin.getChatManager().isChatLocked();

        // Inner Slots: Start/Stop Actions
        inv.setItem(10, createItem(Material.LIME_DYE, "§aStart Recording Mode",
                "§7Triggers the countdown sequence,",
                "§7locks weather, reduces mob spawns,",
                "§7and locks global chat channels.",
                "",
                "§eCurrent Status: " + (isActive ? "§aACTIVE" : "§cINACTIVE"),
                "",
                "§6» Click to start"));

        inv.setItem(11, createItem(Material.RED_DYE, "§cStop Recording Mode",
                "§7Ends the recording session, unlocks chat,",
                "§7and restores normal behavior.",
                "",
                "§eCurrent Status: " + (isActive ? "§aACTIVE" : "§cINACTIVE"),
                "",
                "§6» Click to stop"));

        // Runtime metrics
        World world = player.getWorld();
        // Thunder is checked before storm, so a thundering world reads "Storm" even though it also
        // has a storm.
        boolean thundering = world.isThundering();
        boolean hasStorm = world.hasStorm();
        // Example: thundering false and hasStorm true gives "Rain"; both false gives "Clear".
        String weather = thundering ? "Storm" : (hasStorm ? "Rain" : "Clear");
        long time = world.getTime();
        // Ticks 0 to 11999 read as Day, 12000 to 12999 as Sunset, anything else as Night. Example:
        // 13000 gives Night and 12500 gives Sunset.
        String timeStr = (time >= 0 && time < 12000) ? "Day" : (time >= 12000 && time < 13000) ? "Sunset" : "Night";
        // This is the viewing player's own view distance, not a server-wide figure.
        int viewDistance = player.getViewDistance();
        // Takes the first of the server's TPS averages and caps it at 20.0, so readings above 20
        // are shown as 20.00.
        double rawTps = Math.min(20.0, Bukkit.getTPS()[0]);
        // Formatted to two decimals, e.g. 19.4567 becomes "19.46".
        String tpsStr = String.format("%.2f", rawTps);
        Runtime runtime = Runtime.getRuntime();
        // Bytes are divided by 1024 twice to get whole megabytes, rounded down.
        long maxMem = runtime.maxMemory() / 1024 / 1024;
        // Total and free are rounded down separately before subtracting, so the used figure can
        // differ by one megabyte from an exact value. Example: 2048.9 MB total and 511.5 MB free
        // give 2048 minus 511 = 1537 MB.
        long usedMem = (runtime.totalMemory() / 1024 / 1024) - (runtime.freeMemory() / 1024 / 1024);

        // TPS is shown green at 18.0 or more and yellow below that, so 17.99 appears yellow here.
        inv.setItem(13, createItem(Material.SPYGLASS, "§e📊 Smart Session Status Panel",
                "§7• Recording Mode: " + (isActive ? "§aON" : "§cOFF"),
                "§7• PvP Mode: " + (plugin.getPvPManager().isPvpEnabled() ? "§aON" : "§cOFF"),
                "§7• Chat Locked: " + (isChatLocked ? "§cYES" : "§aNO"),
                "§7• Current Weather: §f" + weather,
                "§7• Current Time: §f" + timeStr + " (" + time + " ticks)",
                "§7• Online Players: §f" + Bukkit.getOnlinePlayers().size(),
                "§7• Memory Usage: §f" + usedMem + " MB / " + maxMem + " MB",
                "§7• Server TPS: " + (rawTps >= 18.0 ? "§a" : "§e") + tpsStr,
                "§7• Chunk Distance: §f" + viewDistance + " Chunks"));

        inv.setItem(16, createItem(Material.KNOWLEDGE_BOOK, "§b❓ Help & Guides",
                "§7Open RecHelp interactive guides.",
                "",
                "§6» Click to open"));

        // Row 3: Scene Presets
        inv.setItem(19, createItem(Material.SUNFLOWER, "§eDay Scene Preset",
                "§7Sets time to Day and weather to Clear.",
                "",
                "§6» Click to Apply"));

        inv.setItem(20, createItem(Material.CLOCK, "§9Night Scene Preset",
                "§7Sets time to Night and weather to Clear.",
                "",
                "§6» Click to Apply"));

        inv.setItem(21, createItem(Material.CAMPFIRE, "§6Sunset Scene Preset",
                "§7Sets time to Sunset (12000 ticks) and weather to Clear.",
                "",
                "§6» Click to Apply"));

        inv.setItem(22, createItem(Material.WATER_BUCKET, "§bRain Scene Preset",
                "§7Sets weather to Rain.",
                "",
                "§6» Click to Apply"));

        inv.setItem(23, createItem(Material.LIGHTNING_ROD, "§dStorm Scene Preset",
                "§7Sets weather to Thunderstorm.",
                "",
                "§6» Click to Apply"));

        inv.setItem(24, createItem(Material.SPONGE, "§aClear Weather Preset",
                "§7Locks weather to Clear.",
                "",
                "§6» Click to Apply"));

        // Row 4: Mode Presets
        inv.setItem(28, createItem(Material.SPYGLASS, "§bCinematic Preset",
                "§7• Hide Players: §aYES",
                "§7• Hide Nametags: §aYES",
                "§7• God Mode: §aON",
                "§7• Chat Lock: §aON",
                "",
                "§6» Click to Apply"));

        inv.setItem(29, createItem(Material.IRON_SWORD, "§bSurvival Preset",
                "§7• Hide Players: §cNO",
                "§7• Hide Nametags: §cNO",
                "§7• God Mode: §cOFF",
                "§7• Chat Lock: §cOFF",
                "",
                "§6» Click to Apply"));

        inv.setItem(30, createItem(Material.GOLDEN_SWORD, "§bPvP Preset",
                "§7• Hide Players: §cNO",
                "§7• Hide Nametags: §cNO",
                "§7• God Mode: §cOFF",
                "§7• Chat Lock: §cOFF",
                "",
                "§6» Click to Apply"));

        inv.setItem(31, createItem(Material.WRITTEN_BOOK, "§bRoleplay Preset",
                "§7• Hide Players: §cNO",
                "§7• Hide Nametags: §aYES",
                "§7• God Mode: §aON",
                "§7• Chat Lock: §aON",
                "",
                "§6» Click to Apply"));

        inv.setItem(32, createItem(Material.GRASS_BLOCK, "§bSMP Preset",
                "§7• Hide Players: §cNO",
                "§7• Hide Nametags: §cNO",
                "§7• God Mode: §cOFF",
                "§7• Chat Lock: §aON",
                "",
                "§6» Click to Apply"));

        inv.setItem(33, createItem(Material.BRICKS, "§bBuild Showcase Preset",
                "§7• Hide Players: §aYES",
                "§7• Hide Nametags: §aYES",
                "§7• God Mode: §aON",
                "§7• Chat Lock: §aON",
                "§7• Time & Weather: §fSunset, Clear",
                "",
                "§6» Click to Apply"));

        // Row 5 & 6: Manual Visibility & Overrides
        inv.setItem(37, createItem(Material.ENDER_EYE, "§cHide All Players",
                "§7Hides other players from your view.",
                "",
                "§6» Click to Apply"));

        inv.setItem(38, createItem(Material.ENDER_PEARL, "§aShow All Players",
                "§7Restores player visibility.",
                "",
                "§6» Click to Apply"));

        inv.setItem(39, createItem(Material.NAME_TAG, "§cSet Nametags Hidden",
                "§7Hides overhead nametags globally.",
                "",
                "§6» Click to Apply"));

        inv.setItem(40, createItem(Material.NAME_TAG, "§aSet Nametags Visible",
                "§7Restores overhead nametags globally.",
                "",
                "§6» Click to Apply"));

        // God mode status here is that of the viewing player, since the button toggles it for
        // themselves.
        boolean playerGodMode = plugin.getGodModeManager().isGodModeActive(player);
        inv.setItem(41, createItem(Material.GOLDEN_APPLE, "§6Toggle God Mode (Self)",
                "§7Toggle half-heart buffer for yourself.",
                "",
                "§eCurrent Status: " + (playerGodMode ? "§6[GOD MODE]" : "§a[NORMAL]"),
                "",
                "§6» Click to toggle"));

        inv.setItem(42, createItem(Material.COMPASS, "§dQuick Teleport Selector",
                "§7Teleport directly to any player head.",
                "",
                "§6» Click to open"));

        inv.setItem(46, createItem(Material.TNT, "§cClear Ground Items",
                "§7Removes dropped items globally.",
                "",
                "§6» Click to Clear"));

        inv.setItem(47, createItem(Material.FEATHER, "§bPerformance / Chunk Center",
                "§7Open performance view distance settings.",
                "",
                "§6» Click to navigate"));

        // Back button
        inv.setItem(45, createItem(Material.ARROW, "§e« Back to Home",
                "§7Return to the main dashboard."));

        // Slot 53 is the bottom-right corner, so the close button replaces a yellow pane.
        inv.setItem(53, createItem(Material.BARRIER, "§cClose", "§7Exit the interface."));

        player.openInventory(inv);
    }

    // =========================================================================
    // WORLD SETTINGS MENU (27 slots)
    // =========================================================================
    public void openWorldMenu(Player player) {
        // Three-row menu tagged "WORLD"; the frame leaves slots 10 to 16 of the middle row free
        // for buttons.
        DashboardGuiHolder holder = new DashboardGuiHolder("WORLD", player.getUniqueId());
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("§bDashboard §f» §6World Settings"));
        holder.setInventory(inv);

        fillBorders(inv);

        // Row 2
        inv.setItem(10, createItem(Material.SUNFLOWER, "§eSet Day Time",
                "§7Sets the time to Day (1000 ticks)",
                "§7across all loaded worlds.",
                "",
                "§6» Click to apply"));

        inv.setItem(11, createItem(Material.CLOCK, "§9Set Night Time",
                "§7Sets the time to Night (13000 ticks)",
                "§7across all loaded worlds.",
                "",
                "§6» Click to apply"));

        inv.setItem(12, createItem(Material.SPONGE, "§aLock Weather Clear",
                "§7Locks all worlds' weather to clear",
                "§7to prevent rain/thunder storms.",
                "",
                "§6» Click to apply"));

        inv.setItem(13, createItem(Material.YELLOW_CONCRETE, "§e☀ Clear Weather",
                "§7Sets weather to Clear globally.",
                "",
                "§6» Click to apply"));

        inv.setItem(14, createItem(Material.BLUE_CONCRETE, "§b🌧 Rain",
                "§7Sets weather to Rain globally.",
                "",
                "§6» Click to apply"));

        inv.setItem(15, createItem(Material.REDSTONE_LAMP, "§d⛈ Thunderstorm",
                "§7Sets weather to Thunderstorm globally.",
                "",
                "§6» Click to apply"));

        // Slot 18 is the bottom-left corner of a 27-slot menu, where these small menus place their
        // back arrow.
        inv.setItem(18, createItem(Material.ARROW, "§e« Back to Home",
                "§7Return to the main dashboard."));

        inv.setItem(26, createItem(Material.BARRIER, "§cClose", "§7Exit the interface."));

        player.openInventory(inv);
    }

    // =========================================================================
    // PERFORMANCE & CHUNK CENTER MENU (54 slots)
    // =========================================================================
    public void openPerformanceMenu(Player player) {
        // Tagged "PERFORMANCE"; all metrics below are gathered once at open time.
        DashboardGuiHolder holder = new DashboardGuiHolder("PERFORMANCE", player.getUniqueId());
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("§bDashboard §f» §6Performance Center"));
        holder.setInventory(inv);

        fillBorders(inv);

        // Server metrics
        double rawTps = Math.min(20.0, Bukkit.getTPS()[0]);
        // The TPS line in the metrics panel uses three bands: green at 18.0 or more, yellow from
        // 15.0 up to 18.0, red below 15.0. Example: 16.2 shows yellow, 14.9 shows red.
        String tpsStr = String.format("%.2f", rawTps);
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        int totalWorlds = Bukkit.getWorlds().size();

        // Counts start at zero and add up loaded chunks and the entities in them over every loaded
        // world.
        int totalChunks = 0;
        int totalEntities = 0;
        // The work grows with the number of loaded chunks, since each chunk's entity array is
        // fetched once to count it.
        for (World w : Bukkit.getWorlds()) {
            org.bukkit.Chunk[] chunks = w.getLoadedChunks();
            totalChunks += chunks.length;
            for (org.bukkit.Chunk c : chunks) {
                totalEntities += c.getEntities().length;
            }
        }

        Runtime runtime = Runtime.getRuntime();
        // Same megabyte arithmetic as the recording menu: each figure is rounded down on its own.
        long maxMem = runtime.maxMemory() / 1024 / 1024;
        long usedMem = (runtime.totalMemory() / 1024 / 1024) - (runtime.freeMemory() / 1024 / 1024);
        String javaVer = System.getProperty("java.version");
        // The plugin version comes from the plugin description, so it matches whatever the plugin
        // was loaded with.
        String pluginVer = plugin.getDescription().getVersion();

        // Optimize Server button (Nether Star)
        inv.setItem(10, createItem(Material.NETHER_STAR, "§e⚡ Quick Optimize",
                "§7Clears ground items, reduces view distance",
                "§7to 2 chunks, and refreshes database summaries",
                "§7to maximize server performance.",
                "",
                "§6» Click to run"));

        // Performance Summary Panel
        inv.setItem(13, createItem(Material.KNOWLEDGE_BOOK, "§b📊 Server Performance Metrics",
                "§7• TPS: " + (rawTps >= 18.0 ? "§a" : (rawTps >= 15.0 ? "§e" : "§c")) + tpsStr,
                "§7• Online Players: §f" + onlinePlayers,
                "§7• Loaded Worlds: §f" + totalWorlds,
                "§7• Loaded Chunks: §f" + totalChunks,
                "§7• Loaded Entities: §f" + totalEntities,
                "§7• Memory Usage: §f" + usedMem + " MB / " + maxMem + " MB",
                "§7• Java Version: §f" + javaVer,
                "§7• Plugin Version: §f" + pluginVer,
                "§7• Developer: §bJordan"));

        // Quick Actions
        inv.setItem(19, createItem(Material.SUNFLOWER, "§eSet Day Time",
                "§7Sets world time to Day globally.",
                "",
                "§6» Click to Apply"));

        inv.setItem(20, createItem(Material.CLOCK, "§9Set Night Time",
                "§7Sets world time to Night globally.",
                "",
                "§6» Click to Apply"));

        inv.setItem(21, createItem(Material.SPONGE, "§aLock Weather Clear",
                "§7Locks all worlds' weather to clear.",
                "",
                "§6» Click to Apply"));

        inv.setItem(22, createItem(Material.TNT, "§cClear Ground Items",
                "§7Removes all dropped items immediately.",
                "",
                "§6» Click to Clear"));

        inv.setItem(23, createItem(Material.FEATHER, "§bSet View: 2 Chunks",
                "§7Reduces render distance globally to 2.",
                "",
                "§6» Click to Apply"));

        inv.setItem(24, createItem(Material.SPYGLASS, "§6Open Recording Menu",
                "§7Manage active countdowns and locks.",
                "",
                "§6» Click to navigate"));

        // Open Player Manager button
        ItemStack playerHead = new ItemStack(Material.PLAYER_HEAD);
        // Built by hand like the other heads so the skull shows the viewer's face.
        org.bukkit.inventory.meta.SkullMeta skullMeta = (org.bukkit.inventory.meta.SkullMeta) playerHead.getItemMeta();
        if (skullMeta != null) {
            skullMeta.setOwningPlayer(player);
            skullMeta.displayName(Component.text("§6Open Player Manager"));
            skullMeta.lore(java.util.Arrays.asList(
                    Component.text("§7Configure visibility maps & nametags."),
                    Component.text(""),
                    Component.text("§6» Click to navigate")
            ));
            playerHead.setItemMeta(skullMeta);
        }
        // Slot 25 is the last interior slot of the third row, right after the recording-menu
        // button at 24.
        inv.setItem(25, playerHead);

        // Row 4: Distance Presets
        inv.setItem(28, createItem(Material.COMPASS, "§bSet Distance: 2 Chunks",
                "§7Apply 2 chunks render globally.",
                "",
                "§6» Click to Apply"));

        inv.setItem(29, createItem(Material.COMPASS, "§bSet Distance: 4 Chunks",
                "§7Apply 4 chunks render globally.",
                "",
                "§6» Click to Apply"));

        inv.setItem(30, createItem(Material.COMPASS, "§bSet Distance: 6 Chunks",
                "§7Apply 6 chunks render globally.",
                "",
                "§6» Click to Apply"));

        inv.setItem(31, createItem(Material.COMPASS, "§bSet Distance: 8 Chunks",
                "§7Apply 8 chunks render globally.",
                "",
                "§6» Click to Apply"));

        inv.setItem(32, createItem(Material.COMPASS, "§bSet Distance: 10 Chunks",
                "§7Apply 10 chunks render globally.",
                "",
                "§6» Click to Apply"));

        // Simulation Distance Optimizer locked toggle
        inv.setItem(40, createItem(Material.COMPARATOR, "§8[Future] Simulation Distance Optimizer",
                "§7Enables smart simulation distance changes",
                "§7based on local TPS threshold settings.",
                "",
                "§cCOMING SOON"));

        // Back button
        inv.setItem(45, createItem(Material.ARROW, "§e« Back to Home",
                "§7Return to the main dashboard."));

        inv.setItem(53, createItem(Material.BARRIER, "§cClose", "§7Exit the interface."));

        player.openInventory(inv);
    }

    // =========================================================================
    // PLAYER CONTROLS MENU (27 slots)
    // =========================================================================
    public void openPlayersMenu(Player player) {
        // Tagged "PLAYERS"; four visibility buttons and a head button fill slots 10 to 14.
        DashboardGuiHolder holder = new DashboardGuiHolder("PLAYERS", player.getUniqueId());
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("§bDashboard §f» §6Player Controls"));
        holder.setInventory(inv);

        fillBorders(inv);

        inv.setItem(10, createItem(Material.ENDER_EYE, "§cHide All Players",
                "§7Make all other players invisible",
                "§7to you for clean recording shots.",
                "",
                "§6» Click to apply"));

        inv.setItem(11, createItem(Material.ENDER_PEARL, "§aShow All Players",
                "§7Make all other players visible",
                "§7to you again.",
                "",
                "§6» Click to apply"));

        inv.setItem(12, createItem(Material.NAME_TAG, "§cSet Nametags Hidden",
                "§7Hides Physical overhead nametags",
                "§7for all online players.",
                "",
                "§6» Click to apply"));

        inv.setItem(13, createItem(Material.NAME_TAG, "§aSet Nametags Visible",
                "§7Shows Physical overhead nametags",
                "§7for all online players.",
                "",
                "§6» Click to apply"));

        ItemStack playerHead = new ItemStack(Material.PLAYER_HEAD);
        org.bukkit.inventory.meta.SkullMeta skullMeta = (org.bukkit.inventory.meta.SkullMeta) playerHead.getItemMeta();
        if (skullMeta != null) {
            skullMeta.setOwningPlayer(player);
            skullMeta.displayName(Component.text("§b👤 Player Actions & Teleport"));
            skullMeta.lore(java.util.Arrays.asList(
                    Component.text("§7Open list to selectively freeze, set god"),
                    Component.text("§7mode, teleport, hide, or show players."),
                    Component.text(""),
                    Component.text("§6» Click to open")
            ));
            playerHead.setItemMeta(skullMeta);
        }

        // The head placed in slot 14 is owned by the viewer, not by any target player.
        inv.setItem(14, playerHead);

        inv.setItem(18, createItem(Material.ARROW, "§e« Back to Home",
                "§7Return to the main dashboard."));

        inv.setItem(26, createItem(Material.BARRIER, "§cClose", "§7Exit the interface."));

        player.openInventory(inv);
    }

    // =========================================================================
    // ADMIN UTILITIES MENU (27 slots)
    // =========================================================================
    public void openAdminToolsMenu(Player player) {
        // Tagged "ADMIN_TOOLS"; three buttons in slots 10 to 12 and the usual back and close
        // corners.
        DashboardGuiHolder holder = new DashboardGuiHolder("ADMIN_TOOLS", player.getUniqueId());
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("§bDashboard §f» §6Admin Utilities"));
        holder.setInventory(inv);

        fillBorders(inv);

        inv.setItem(10, createItem(Material.TNT, "§cClear Ground Items",
                "§7Removes all dropped Item entities",
                "§7from loaded chunks instantly.",
                "",
                "§6» Click to apply"));

        inv.setItem(11, createItem(Material.ICE, "§bFreeze Player Menu",
                "§7Open menu to freeze or unfreeze",
                "§7individual online players.",
                "",
                "§6» Click to open"));

        inv.setItem(12, createItem(Material.GOLDEN_APPLE, "§6God Mode Menu",
                "§7Open menu to toggle half-heart",
                "§7death protection for players.",
                "",
                "§6» Click to open"));

        inv.setItem(18, createItem(Material.ARROW, "§e« Back to Home",
                "§7Return to the main dashboard."));

        inv.setItem(26, createItem(Material.BARRIER, "§cClose", "§7Exit the interface."));

        player.openInventory(inv);
    }

    // =========================================================================
    // SETTINGS MENU (27 slots)
    // =========================================================================
    public void openSettingsMenu(Player player) {
        // Tagged "SETTINGS"; config values are read at open time, so the lore shows the config as
        // loaded when the menu opens.
        DashboardGuiHolder holder = new DashboardGuiHolder("SETTINGS", player.getUniqueId());
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("§bDashboard §f» §6Settings"));
        holder.setInventory(inv);

        fillBorders(inv);

        // Left side: Plugin Diagnostics
        inv.setItem(11, createItem(Material.BOOK, "§bRecHelp Information",
                "§7• Version: §f" + plugin.getDescription().getVersion(),
                "§7• Developer: §bJordan",
                "§7• Target Java: §f25 (class 69)",
                "§7• Server Software: §fPaper 1.21.11"));

        // A missing key reads as true, so the button shows ENABLED until the config sets it to
        // false.
        boolean joinSnapsEnabled = plugin.getConfig().getBoolean("inventory-rollback.snapshots.on-join", true);
        inv.setItem(13, createItem(Material.OAK_SAPLING, "§bJoin Backups",
                "§7Toggle whether RecHelp automatically",
                "§7saves player state upon logging in.",
                "",
                "§eCurrent Config: " + (joinSnapsEnabled ? "§aENABLED" : "§cDISABLED")));

        // Also defaults to true when the key is absent from the config.
        boolean pmBlockEnabled = plugin.getConfig().getBoolean("chat.block-private-messages", true);
        inv.setItem(15, createItem(Material.WRITABLE_BOOK, "§bBlock PMs during Recording",
                "§7Toggle whether /msg and aliases",
                "§7are locked during active sessions.",
                "",
                "§eCurrent Config: " + (pmBlockEnabled ? "§aENABLED" : "§cDISABLED")));

        // Back button
        inv.setItem(18, createItem(Material.ARROW, "§e« Back to Home",
                "§7Return to the main dashboard."));

        inv.setItem(26, createItem(Material.BARRIER, "§cClose", "§7Exit the interface."));

        player.openInventory(inv);
    }

    // =========================================================================
    // KIT MANAGER MENU (54 slots)
    // =========================================================================
    public void openKitsMenu(Player player) {
        // Tagged "KITS"; the kit list is laid out over the inner cells of rows three to five.
        DashboardGuiHolder holder = new DashboardGuiHolder("KITS", player.getUniqueId());
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("§bDashboard §f» §6Kit Manager"));
        holder.setInventory(inv);

        fillBorders(inv);

        // Row 2: Save button
        inv.setItem(10, createItem(Material.ANVIL, "§aSave Current Inventory as Kit",
                "§7Saves your current hotbar, main items,",
                "§7and armor layout as a reusable kit.",
                "",
                "§6» Click to save (requires chat input)"));

        // List kits
        List<String> kitNames = new ArrayList<>(plugin.getKitManager().getKitNames());
        // Kits start at slot 19, the first interior cell of the third row.
        int slot = 19;
        for (int i = 0; i < kitNames.size(); i++) {
            // Skips the left and right border columns. Example: after slot 25 the next is 26 (26 %
            // 9 == 8), then 27 (27 % 9 == 0), so the kit lands at 28.
            while (slot % 9 == 0 || slot % 9 == 8) {
                slot++;
            }
            // Slot 43 is the last interior cell above the bottom row, so at most 21 kits are
            // placed (7 per row over three rows) and later kits get no slot.
            if (slot > 43) {
                break;
            }
            String name = kitNames.get(i);
            inv.setItem(slot, createItem(Material.CHEST_MINECART, "§eKit: §f" + name,
                    "§7Allows giving this gear set,",
                    "§7or deleting it from history.",
                    "",
                    "§eLeft Click: §aGive to self",
                    "§eRight Click: §cDelete kit"));
            // Moves past the cell just filled; the skip loop above handles the column jump on the
            // next pass.
            slot++;
        }

        inv.setItem(45, createItem(Material.ARROW, "§e« Back to Home",
                "§7Return to the main dashboard."));

        inv.setItem(53, createItem(Material.BARRIER, "§cClose", "§7Exit the interface."));

        player.openInventory(inv);
    }

    // =========================================================================
    // PLAYER SELECTION MENU (54 slots)
    // =========================================================================
    public void openPlayerSelectionMenu(Player player, String action, int page) {
        // The tag is the action plus "_SELECTION", e.g. "FREEZE" gives "FREEZE_SELECTION", so one
        // method serves several selector menus.
        DashboardGuiHolder holder = new DashboardGuiHolder(action + "_SELECTION", player.getUniqueId());
        // The requested page is stored on the holder as given; pages are 1-based here.
        holder.setPage(page);
        // FREEZE and GODMODE get their own titles; any other action falls back to "Player
        // Selector".
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("§bDashboard §f» §6" + (action.equals("FREEZE") ? "Freeze Selector" : action.equals("GODMODE") ? "God Mode Selector" : "Player Selector")));
        holder.setInventory(inv);

        fillBorders(inv);

        // Copied into a list so players can be fetched by index for paging; the order is that of
        // the online-player collection at this moment.
        List<Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
        int playersPerPage = 28;
        // Page p covers indices (p - 1) * 28 up to p * 28. Example: page 2 starts at index 28.
        int startIndex = (page - 1) * playersPerPage;
        // Clamped to the player count, so with 30 players page 2 ends at 30 and shows two heads.
        int endIndex = Math.min(startIndex + playersPerPage, onlinePlayers.size());

        // Selectors start at slot 10, so four rows of seven interior cells (10 to 43) hold exactly
        // the 28 players of one page.
        int slot = 10;
        for (int i = startIndex; i < endIndex; i++) {
            // Same border-column skip as the kit list: after 16 come 17 and 18, both border cells,
            // so the next head goes to 19.
            while (slot % 9 == 0 || slot % 9 == 8) {
                slot++;
            }
            // Stops before the bottom row; with 28 per page and 28 interior cells from 10 to 43
            // the limit is reached only on a full page.
            if (slot > 43) {
                break;
            }

            Player target = onlinePlayers.get(i);
            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            org.bukkit.inventory.meta.SkullMeta meta = (org.bukkit.inventory.meta.SkullMeta) skull.getItemMeta();
            if (meta != null) {
                // Each head shows the target's face and name, and the lore depends on which action
                // the selector serves.
                meta.setOwningPlayer(target);
                meta.displayName(Component.text("§bPlayer: " + target.getName()));
                List<Component> lore = new ArrayList<>();
                
                // FREEZE shows frozen state, GODMODE shows god mode state and SERVER_LOCK shows
                // whether the target is on the allow list; each status is read at open time.
                if (action.equals("FREEZE")) {
                    boolean isFrozen = plugin.getFreezeManager().isFrozen(target.getUniqueId());
                    lore.add(Component.text("§7• Status: " + (isFrozen ? "§c[FROZEN]" : "§a[NORMAL]")));
                    lore.add(Component.text(""));
                    lore.add(Component.text("§6» Click to toggle Freeze"));
                } else if (action.equals("GODMODE")) {
                    boolean hasGod = plugin.getGodModeManager().isGodModeActive(target);
                    lore.add(Component.text("§7• Status: " + (hasGod ? "§6[GOD MODE]" : "§a[NORMAL]")));
                    lore.add(Component.text(""));
                    lore.add(Component.text("§6» Click to toggle God Mode"));
                } else if (action.equals("SERVER_LOCK")) {
                    boolean isAllowed = plugin.getServerLockManager().isAllowed(target.getUniqueId());
                    lore.add(Component.text("§7• Status: " + (isAllowed ? "§a[ALLOWED]" : "§c[BLOCKED]")));
                    lore.add(Component.text(""));
                    lore.add(Component.text("§6» Click to toggle Access"));
                } else {
                    lore.add(Component.text("§7View individual action shortcuts,"));
                    lore.add(Component.text("§7teleport, god mode, freeze, or visibility."));
                    lore.add(Component.text(""));
                    lore.add(Component.text("§6» Click to manage player"));
                }
                meta.lore(lore);
                skull.setItemMeta(meta);
            }
            inv.setItem(slot, skull);
            slot++;
        }

        // Pagination & Navigation
        if (page > 1) {
            // On any page after the first, slot 45 becomes a previous-page arrow instead of a back
            // button.
            inv.setItem(45, createItem(Material.ARROW, "§e« Previous Page", "§7Go to page " + (page - 1)));
        } else {
            // Back to correct menu based on action type
            if (action.equals("PLAYER_ACTIONS")) {
                // On page 1 the back arrow names the menu to return to: PLAYER_ACTIONS and
                // SERVER_LOCK have their own labels, and every other action points back to admin
                // tools.
                inv.setItem(45, createItem(Material.ARROW, "§e« Back to Player Controls", "§7Return to player visibility controls."));
            } else if (action.equals("SERVER_LOCK")) {
                inv.setItem(45, createItem(Material.ARROW, "§e« Back to Server Lock", "§7Return to Server Lock settings."));
            } else {
                inv.setItem(45, createItem(Material.ARROW, "§e« Back to Admin Tools", "§7Return to admin utilities."));
            }
        }

        // A next-page arrow appears only when players remain past this page. Example: 28 players
        // on page 1 give endIndex 28, equal to the count, so the close barrier is shown instead.
        if (endIndex < onlinePlayers.size()) {
            inv.setItem(53, createItem(Material.ARROW, "§eNext Page »", "§7Go to page " + (page + 1)));
        } else {
            inv.setItem(53, createItem(Material.BARRIER, "§cClose", "§7Exit the interface."));
        }

        player.openInventory(inv);
    }

    // =========================================================================
// PLAYER ACTION MENU (27 slots)
// =========================================================================
    public void openPlayerActionMenu(Player viewer, Player target) {
        // The holder carries both the viewer and the target UUID, so this menu is tied to one pair
        // of players.
        DashboardGuiHolder holder = new DashboardGuiHolder("PLAYER_CONTROLS", viewer.getUniqueId(), target.getUniqueId());
        // The title shows the target's name rather than a fixed menu name.
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("§bControls §f» §6" + target.getName()));
        holder.setInventory(inv);

        fillBorders(inv);

        boolean frozen = plugin.getFreezeManager().isFrozen(target.getUniqueId());
        boolean hasGod = plugin.getGodModeManager().isGodModeActive(target);
        // Hidden state is per pair: whether this target is hidden from this viewer, not from
        // everyone.
        boolean isHidden = plugin.getVisibilityManager().isHidden(viewer.getUniqueId(), target.getUniqueId());

        inv.setItem(10, createItem(Material.ICE, "§bToggle Freeze Status",
                "§7Restricts the player from moving or",
                "§7interacting with blocks/entities.",
                "",
                "§eStatus: " + (frozen ? "§c[FROZEN]" : "§a[NORMAL]"),
                "",
                "§6» Click to toggle"));

        inv.setItem(11, createItem(Material.GOLDEN_APPLE, "§6Toggle God Mode",
                "§7Prevents player's health from falling",
                "§7below a half-heart (1 HP) buffer.",
                "",
                "§eStatus: " + (hasGod ? "§6[GOD MODE]" : "§a[NORMAL]"),
                "",
                "§6» Click to toggle"));

        inv.setItem(12, createItem(Material.ENDER_PEARL, "§dTeleport to Player",
                "§7Teleports you directly to the",
                "§7location of " + target.getName() + ".",
                "",
                "§6» Click to Teleport"));

        inv.setItem(13, createItem(Material.ENDER_EYE, "§cHide Player",
                "§7Hides this player from your view",
                "§7for clean camera shots.",
                "",
                "§eStatus: " + (isHidden ? "§c[HIDDEN]" : "§a[VISIBLE]"),
                "",
                "§6» Click to Hide"));

        // The hide and show buttons show the same status line, since both read the one pair state
        // fetched above.
        inv.setItem(14, createItem(Material.ENDER_PEARL, "§aShow Player",
                "§7Makes this player visible to you",
                "§7again.",
                "",
                "§eStatus: " + (isHidden ? "§c[HIDDEN]" : "§a[VISIBLE]"),
                "",
                "§6» Click to Show"));

        // Labelled as a return to the player selector; which selector page it leads to is not
        // stored in this menu.
        inv.setItem(18, createItem(Material.ARROW, "§e« Back to Player List", "§7Return to player selector."));

        inv.setItem(26, createItem(Material.BARRIER, "§cClose", "§7Exit the interface."));

        // Opened for the viewer; the target only supplies the data shown.
        viewer.openInventory(inv);
    }

    // =========================================================================
    // HELP GUIDE MENU (27 slots)
    // =========================================================================
    public void openHelpMenu(Player player) {
        // Tagged "HELP"; slots 10 to 16 hold text-only help entries with no click hint.
        DashboardGuiHolder holder = new DashboardGuiHolder("HELP", player.getUniqueId());
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("§bDashboard §f» §6Help & Guide"));
        holder.setInventory(inv);

        fillBorders(inv);

        // Commands list info
        inv.setItem(10, createItem(Material.SPYGLASS, "§b🎬 Recording Help",
                "§7• /rh start : Instantly starts recording.",
                "§7• /rh stop : Stops active session.",
                "§7Features: Locks weather, chat, restricts mob spawning."));

        inv.setItem(11, createItem(Material.COMPARATOR, "§b⚡ Performance Help",
                "§7• /rh chunk [distance] : Caps view distance.",
                "§7• /rh cleardrops : Clears ground item entities.",
                "§7Note: Chunks are capped at 10 max."));

        inv.setItem(12, createItem(Material.PLAYER_HEAD, "§b👥 Players Help",
                "§7• /rh players [hide|show] : Global visibility.",
                "§7Allows selectively freezing, hiding, and",
                "§7toggling god mode on players."));

        inv.setItem(13, createItem(Material.RECOVERY_COMPASS, "§b💾 Rollback Help",
                "§7• /rh restore : Opens recovery utility.",
                "§7Uses custom SQLite / FlatFile engine to",
                "§7prevent deaths or snapshot loss."));

        inv.setItem(14, createItem(Material.BUNDLE, "§b🎒 Kits Help",
                "§7• /rh kit save [name] : Save active gear.",
                "§7• /rh kit give [name] : Equip saved gear.",
                "§7Manage gear lists in Kits GUI."));

        inv.setItem(15, createItem(Material.CLOCK, "§b🌍 World Help",
                "§7• /rh day | night : Changes server time.",
                "§7Allows locking weather or time values",
                "§7without interrupting recording sessions."));

        inv.setItem(16, createItem(Material.SHIELD, "§b🛡 Admin Help",
                "§7Manage developer configurations, bypasses,",
                "§7permissions, and system properties."));

        // Back button
        inv.setItem(18, createItem(Material.ARROW, "§e« Back to Home",
                "§7Return to the main dashboard."));

        inv.setItem(26, createItem(Material.BARRIER, "§cClose", "§7Exit the interface."));

        player.openInventory(inv);
    }

    // =========================================================================
    // SEARCH RESULTS MENU (27 slots)
    // =========================================================================
    public void openSearchResults(Player player, String query) {
        // Matching works on a lowercased, trimmed copy of the query, so "  KIT " matches the kit
        // category.
        String q = query.toLowerCase().trim();
        DashboardGuiHolder holder = new DashboardGuiHolder("SEARCH_RESULTS", player.getUniqueId());
        // The title shows the query exactly as typed, not the lowercased copy.
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("§bSearch Results » " + query));
        holder.setInventory(inv);

        fillBorders(inv);

        // Each category that matches takes the next slot from 10 on; seven categories at most fill
        // slots 10 to 16, the interior of the middle row.
        int slot = 10;

        // Match tools
        if (q.contains("chunk") || q.contains("distance") || q.contains("render") || q.contains("view")) {
            // Substring matching, so "viewer" also matches "view" and adds the chunk entry.
            inv.setItem(slot++, createItem(Material.FEATHER, "§bChunk Manager",
                    "§7Open view distance configuration.",
                    "",
                    "§6» Click to open"));
        }
        if (q.contains("chat") || q.contains("lock") || q.contains("private") || q.contains("msg")) {
            inv.setItem(slot++, createItem(Material.PAPER, "§bChat Lock Settings",
                    "§7Configure chat locks & channels.",
                    "",
                    "§6» Click to open"));
        }
        // "inv" catches words such as "inventory", so such a query lists the kit manager.
        if (q.contains("kit") || q.contains("gear") || q.contains("inv")) {
            inv.setItem(slot++, createItem(Material.BUNDLE, "§bKit Manager",
                    "§7Equip or save gear sets.",
                    "",
                    "§6» Click to open"));
        }
        // Example: "night rain" matches only this world category, so its clock button lands in
        // slot 10.
        if (q.contains("world") || q.contains("time") || q.contains("weather") || q.contains("day") || q.contains("night") || q.contains("rain") || q.contains("storm")) {
            inv.setItem(slot++, createItem(Material.CLOCK, "§bWorld Controls",
                    "§7Locks weather & sets daylight cycle.",
                    "",
                    "§6» Click to open"));
        }
        if (q.contains("rollback") || q.contains("restore") || q.contains("irp") || q.contains("backup") || q.contains("history")) {
            inv.setItem(slot++, createItem(Material.RECOVERY_COMPASS, "§bInventory Rollback (IRP)",
                    "§7Recover lost player data.",
                    "",
                    "§6» Click to open"));
        }
        // "clear" is listed here, so a query like "clear weather" shows both world controls and
        // admin tools, in slots 10 and 11.
        if (q.contains("admin") || q.contains("freeze") || q.contains("god") || q.contains("clear") || q.contains("drops") || q.contains("tnt")) {
            inv.setItem(slot++, createItem(Material.SHIELD, "§bAdmin Tools",
                    "§7Clear ground drops, freeze, or set god modes.",
                    "",
                    "§6» Click to open"));
        }
        // A query can match several categories; their buttons keep the order of these checks, not
        // the order of words in the query.
        if (q.contains("record") || q.contains("preset") || q.contains("start") || q.contains("stop")) {
            inv.setItem(slot++, createItem(Material.SPYGLASS, "§bRecording Center",
                    "§7Access quick scenes & presets.",
                    "",
                    "§6» Click to open"));
        }

        // Slot still 10 means no category matched, and a barrier with suggested keywords goes in
        // the center slot 13.
        if (slot == 10) {
            inv.setItem(13, createItem(Material.BARRIER, "§cNo Results Found",
                    "§7Try searching for: chunk, chat, kit, world, irp, or admin."));
        }

        inv.setItem(18, createItem(Material.ARROW, "§e« Back to Home",
                "§7Return to the main dashboard."));

        inv.setItem(26, createItem(Material.BARRIER, "§cClose", "§7Exit the interface."));

        player.openInventory(inv);
        // A short pickup sound at volume 0.4 and pitch 1.2 plays after the results open.
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
    }

    // =========================================================================
// SERVER LOCK MENU (27 slots)
// =========================================================================
    public void openServerLockMenu(Player player) {
        // Tagged "SERVER_LOCK"; state is read from the server lock manager at open time.
        DashboardGuiHolder holder = new DashboardGuiHolder("SERVER_LOCK", player.getUniqueId());
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("§bDashboard §f» §6Server Lock"));
        holder.setInventory(inv);

        fillBorders(inv);

        ServerLockManager slm = plugin.getServerLockManager();
        boolean enabled = slm.isEnabled();
        // The count shown in the status panel is the full size of the allow list, not limited to
        // the ten names listed.
        int allowedCount = slm.getAllowedPlayers().size();

        inv.setItem(10, createItem(Material.LIME_DYE, "§aEnable Server Lock",
                "§7Restricts connection to allowed players.",
                "§7Blocks OP players if they aren't on the list.",
                "",
                "§6» Click to Enable"));

        inv.setItem(11, createItem(Material.RED_DYE, "§cDisable Server Lock",
                "§7Allows everyone to connect normally.",
                "",
                "§6» Click to Disable"));

        inv.setItem(12, createItem(Material.PLAYER_HEAD, "§bAllowed Player Directory",
                "§7Manage allowed actors for Server Lock.",
                "§7View and toggle active statuses.",
                "",
                "§6» Click to Open Directory"));

        List<String> allowedInfo = new ArrayList<>();
        allowedInfo.add("§7List of players permitted to join:");
        allowedInfo.add("");
        List<UUID> allowedIds = slm.getAllowedPlayers();
        // An empty allow list shows a single grey placeholder line instead of names.
        if (allowedIds.isEmpty()) {
            allowedInfo.add("§8(No players allowed)");
        } else {
            // Lists at most ten entries; an entry with no known name falls back to its UUID
            // string.
            for (int i = 0; i < Math.min(allowedIds.size(), 10); i++) {
                String name = slm.getPlayerName(allowedIds.get(i));
                allowedInfo.add("§7• §f" + (name != null ? name : allowedIds.get(i).toString()));
            }
            // Example: 13 allowed players give ten name lines plus "... and 3 more".
            if (allowedIds.size() > 10) {
                allowedInfo.add("§8... and " + (allowedIds.size() - 10) + " more");
            }
        }

        inv.setItem(13, createItem(Material.BOOK, "§eAllowed Player List",
                allowedInfo.toArray(new String[0])));

        inv.setItem(14, createItem(Material.LAVA_BUCKET, "§cClear Allow List",
                "§7Remove all players from the allow list.",
                "",
                "§6» Click to Clear List"));

        List<String> statusInfo = new ArrayList<>();
        statusInfo.add("§7• Status: " + (enabled ? "§a§l[LOCKED]" : "§c§l[UNLOCKED]"));
        statusInfo.add("§7• Allowed Count: §e" + allowedCount);
        statusInfo.add("");
        statusInfo.add("§8Kick Message:");
        // The kick message is split on newline characters and each line is prefixed with gray, so
        // a two-line message adds two lore lines.
        String kickMessage = slm.getKickMessage();
        for (String line : kickMessage.split("\n")) {
            statusInfo.add("§7" + line);
        }

        inv.setItem(16, createItem(Material.IRON_DOOR, "§bSystem Status",
                statusInfo.toArray(new String[0])));

        inv.setItem(18, createItem(Material.ARROW, "§e« Back to Home",
                "§7Return to the main dashboard."));

        inv.setItem(26, createItem(Material.BARRIER, "§cClose", "§7Exit the interface."));

        player.openInventory(inv);
    }

    // ==========================================
    // Dynamic Naming Flow Support
    // ==========================================
    private final java.util.Map<UUID, String> chatPromptState = new java.util.HashMap<>();

    /**
     * Reads the per-player prompt state from the map declared above; a player with no stored state
     * gets null.
     */
    public String getChatPromptState(UUID uuid) {
        return chatPromptState.get(uuid);
    }

    /**
     * Replaces any earlier state for the same player, since the map holds one value per UUID.
     */
    public void setChatPromptState(UUID uuid, String state) {
        chatPromptState.put(uuid, state);
    }

    /**
     * Removing a UUID that has no state has no effect.
     */
    public void clearChatPromptState(UUID uuid) {
        chatPromptState.remove(uuid);
    }

    // =========================================================================
    // SYT LOCATIONS MENU (54 slots)
    // =========================================================================
    public void openSytLocationsMenu(Player player, int page) {
        // Tagged "SYT_LOCATIONS"; the list area runs over the interior cells of rows three to
        // five.
        DashboardGuiHolder holder = new DashboardGuiHolder("SYT_LOCATIONS", player.getUniqueId());
        holder.setPage(page);
        Inventory inv = Bukkit.createInventory(holder, 54, Component.text("§bDashboard §f» §6SYT Locations"));
        holder.setInventory(inv);

        fillBorders(inv);

        // Add Top Buttons
        inv.setItem(10, createItem(Material.EMERALD_BLOCK, "§a➕ Save Current Location",
                "§7Saves your current coordinate points.",
                "",
                "§6» Click to save (requires chat input)"));

        inv.setItem(11, createItem(Material.REDSTONE_BLOCK, "§c🗑 Delete Location",
                "§7Deletes a saved location by name.",
                "",
                "§6» Click to delete (requires chat input)"));

        // Count Summary
        SytLocationManager sytManager = plugin.getSytLocationManager();
        List<String> locNames = sytManager.getLocationNames();
        int totalLocs = locNames.size();
        // Three interior rows of seven cells (19 to 25, 28 to 34, 37 to 43) give 21 entries per
        // page.
        int locsPerPage = 21; // 3 rows of inner slots
        // Rounds up, e.g. 45 locations give 45 / 21 = 2.14, rounded to 3 pages.
        int totalPages = (int) Math.ceil((double) totalLocs / locsPerPage);
        // No locations would give zero pages, so it is raised to 1 and page 1 shows an empty list.
        if (totalPages < 1) {
            totalPages = 1;
        }
        // The page used for display is clamped into 1 to totalPages: 0 or a negative value shows
        // page 1, and 9 with 3 pages shows page 3.
        if (page < 1) {
            page = 1;
        }
        if (page > totalPages) {
            page = totalPages;
        }

        // Summary info
        inv.setItem(16, createItem(Material.BOOK, "§eSummary Info",
                "§7• Total locations: §f" + totalLocs,
                "§7• Active Page: §f" + page + "/" + totalPages));

        // Pagination buttons and Back
        if (page > 1) {
            // Past page 1, slot 45 is a previous-page arrow; on page 1 it returns to the home
            // menu.
            inv.setItem(45, createItem(Material.ARROW, "§e« Previous Page", "§7Go to page " + (page - 1)));
        } else {
            inv.setItem(45, createItem(Material.ARROW, "§e« Back to Home", "§7Return to the main dashboard."));
        }

        // A next-page arrow appears only before the last page; on the last page slot 53 is the
        // close barrier.
        if (page < totalPages) {
            inv.setItem(53, createItem(Material.ARROW, "§eNext Page »", "§7Go to page " + (page + 1)));
        } else {
            inv.setItem(53, createItem(Material.BARRIER, "§cClose", "§7Exit the interface."));
        }

        // List Locations
        int startIndex = (page - 1) * locsPerPage;
        // Example: 45 locations on page 3 start at index 42 and end at 45, so three entries are
        // shown.
        int endIndex = Math.min(startIndex + locsPerPage, totalLocs);

        // Entries start at slot 19, below the save and delete buttons in the second row.
        int slot = 19;
        for (int i = startIndex; i < endIndex; i++) {
            while (slot % 9 == 0 || slot % 9 == 8) {
                slot++;
            }
            if (slot > 43) {
                break;
            }

            String name = locNames.get(i);
            // Looked up by name for each entry; a null result gets the barrier entry below.
            Location loc = sytManager.getLocation(name);

            // Coordinates are cast to int, which truncates toward zero, so x = -3.7 shows as -3.
            if (loc != null) {
                inv.setItem(slot, createItem(Material.PAPER, "§e📍 §f" + name,
                        "§7• World: §f" + loc.getWorld().getName(),
                        "§7• X: §f" + (int) loc.getX(),
                        "§7• Y: §f" + (int) loc.getY(),
                        "§7• Z: §f" + (int) loc.getZ(),
                        "",
                        "§aLeft Click to Teleport",
                        "§cRight Click to Delete"));
            } else {
                // An entry whose location cannot be resolved still gets a slot, with delete as its
                // only offered action.
                inv.setItem(slot, createItem(Material.BARRIER, "§c📍 §f" + name,
                        "§8(World offline or unloaded)",
                        "",
                        "§cRight Click to Delete"));
            }
            slot++;
        }

        // The menu opens once all entries and navigation buttons are in place.
        player.openInventory(inv);
    }
}
