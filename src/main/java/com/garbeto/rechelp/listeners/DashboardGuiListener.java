/*
 * Routes every click inside the plugin's dashboard menus to the action or submenu it stands for.
 * Each menu is recognised by its DashboardGuiHolder. The holder's gui type string picks a switch
 * case, and its page and target UUID carry the state a menu needs between reopenings. Within a
 * case, the raw slot, and in some menus the clicked item's material or display name, picks the
 * action. Clicks and drags in these menus are cancelled before anything else runs, so no item can
 * be taken or moved, and each action calls the plugin's managers, reports through a helper that
 * stays silent in creator mode, and often reopens a menu so it is built again from current state.
 */
package com.garbeto.rechelp.listeners;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.managers.ServerLockManager;
import com.garbeto.rechelp.models.DashboardGuiHolder;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * A Bukkit listener with no state of its own beyond the plugin reference; everything a menu needs
 * to remember lives in its inventory holder or in the managers reached through the plugin.
 */
public class DashboardGuiListener implements Listener {

    /**
     * The main plugin instance, the only route to the managers, the config, the message prefix and
     * the config save used below.
     */
    private final RecHelp plugin;

    /**
     * The listener only receives events once it has been registered with the server's plugin
     * manager.
     */
    public DashboardGuiListener(RecHelp plugin) {
        this.plugin = plugin;
    }

    /**
     * Handles a click in any dashboard menu, and the order of checks matters. The holder test
     * comes first so other inventories are left alone, and the cancel comes before any early
     * return so even ignored clicks move nothing. Number-key swaps are refused before any action
     * runs. The shared close and back checks run before the per-menu switch, so they take priority
     * over a menu's own use of the same slot. HIGH priority makes this run after LOW and NORMAL
     * listeners, so their changes to the cancel state are overridden here.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // The holder is read from the top inventory of the open view, so a click in the player's
        // own inventory below a dashboard also passes this test and is cancelled as well.
        if (!(event.getInventory().getHolder() instanceof DashboardGuiHolder)) return;
        event.setCancelled(true); // Ensure all dashboard clicks are cancelled

        Player player = (Player) event.getWhoClicked();
        // The item in the clicked slot; an empty slot gives null or AIR and ends handling with
        // nothing done beyond the cancel.
        ItemStack clicked = event.getCurrentItem();

        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }

        // A hotbar number pressed over a slot would swap items. getHotbarButton returns -1 for
        // every other kind of click, so either test catches it. The click is already cancelled,
        // and the refusal sound tells the player that no action ran.
        if (event.getClick() == ClickType.NUMBER_KEY || event.getHotbarButton() != -1) {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.4f, 1.0f);
            return;
        }

        // This cast cannot fail, because the instanceof test at the top checked this same holder.
        DashboardGuiHolder holder = (DashboardGuiHolder) event.getInventory().getHolder();
        String guiType = holder.getGuiType();
        // Raw slots number the top inventory from 0, nine per row, so slot 10 is row two, column
        // two, and slot 53 is the last slot of a six-row menu.
        int slot = event.getRawSlot();

        // The click sound plays for every non-empty click that got past the number-key check, even
        // when no branch below matches the slot.
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.4f, 1.0f);

        // Universal close action
        if (clicked.getType() == Material.BARRIER && !guiType.equals("SYT_LOCATIONS")) {
            // Any barrier item closes the menu, whatever its slot, except in the SYT menu: there a
            // barrier also marks a location in an unloaded world, which its own case deletes on
            // right-click, and its slot-53 Close is handled there too.
            player.closeInventory();
            return;
        }

        // Universal back navigation action (Slot 18 or 45)
        if (slot == 18 || slot == 45) {
            // Back arrows are told apart only by their display name, so this text must match what
            // the menu builder puts on the arrow. An arrow at slot 18 or 45 whose name matches
            // none of these falls through to the menu's own case below, and so does any other item
            // in those slots.
            if (clicked.getType() == Material.ARROW) {
                String dispName = clicked.getItemMeta().getDisplayName();
                if (dispName.contains("Back to Home")) {
                    plugin.getDashboardGuiManager().openDashboard(player);
                    return;
                } else if (dispName.contains("Back to Admin Tools")) {
                    plugin.getDashboardGuiManager().openAdminToolsMenu(player);
                    return;
                } else if (dispName.contains("Back to Player Controls") || dispName.contains("Back to Player List")) {
                    plugin.getDashboardGuiManager().openPlayersMenu(player);
                    return;
                } else if (dispName.contains("Previous Page") && guiType.endsWith("_SELECTION")) {
                    // The previous page number comes from the page stored in the holder. Page 1
                    // would give 0 here, so the arrow that says "Previous Page" is only expected
                    // to appear on pages after the first. Only player selectors page here; the
                    // SYT menu's own slot-45 branch turns its pages.
                    int prevPage = holder.getPage() - 1;
                    // Stripping the suffix gives back the selector kind. For example,
                    // FREEZE_SELECTION on page 3 reopens the FREEZE picker on page 2, and
                    // SERVER_LOCK_SELECTION gives SERVER_LOCK.
                    String prevType = guiType.replace("_SELECTION", "");
                    plugin.getDashboardGuiManager().openPlayerSelectionMenu(player, prevType, prevPage);
                    return;
                }
            }
        }

        // Every case compares the raw slot against fixed positions, so moving an icon in a menu
        // builder means moving its number here as well. A slot with no branch does nothing beyond
        // the click sound.
        switch (guiType) {
            case "DASHBOARD":
                // Slots: 10 (Search), 11 (Recording), 12 (IRP), 13 (Kits), 14 (Players), 15 (World)
                if (slot == 10) {
                    player.closeInventory();
                    // The menu is closed so the player can open chat and type. The pending search
                    // is recorded by UUID in the dashboard manager, and the chat message tells the
                    // player what to type.
                    plugin.getDashboardGuiManager().setSearchActive(player.getUniqueId());
                    sendFeedback(player, plugin.getMessagePrefix() + "§eType your search query in chat (e.g. 'chunk', 'chat', 'world'):");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 11) {
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 12) {
                    // The IRP player list is opened at page 1, here and in the HELP and
                    // SEARCH_RESULTS cases.
                    plugin.getIrpGuiManager().openPlayersGui(player, 1);
                } else if (slot == 13) {
                    plugin.getDashboardGuiManager().openKitsMenu(player);
                } else if (slot == 14) {
                    plugin.getDashboardGuiManager().openPlayersMenu(player);
                } else if (slot == 15) {
                    plugin.getDashboardGuiManager().openWorldMenu(player);
                } else if (slot == 19) {
                    // The dashboard's quick actions give feedback and leave this menu open without
                    // rebuilding it, unlike most Recording and Performance buttons. Day and Night
                    // pass the same values as the WORLD and PERFORMANCE buttons: 1000 and 13000.
                    plugin.getRecordingManager().setTimeAllWorlds(1000);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aTime set to Day across all worlds.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 20) {
                    plugin.getRecordingManager().setTimeAllWorlds(13000);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aTime set to Night across all worlds.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 21) {
                    // Only chunks that are loaded are walked, so dropped items in unloaded chunks
                    // stay in place and are not counted. getEntities returns an array, so removing
                    // an entity while looping over it does not disturb the loop. The same loop
                    // appears in the RECORDING, PERFORMANCE and ADMIN_TOOLS cases.
                    int count = 0;
                    for (World world : Bukkit.getWorlds()) {
                        for (Chunk chunk : world.getLoadedChunks()) {
                            for (Entity ent : chunk.getEntities()) {
                                if (ent instanceof Item) {
                                    ent.remove();
                                    count++;
                                }
                            }
                        }
                    }
                    sendFeedback(player, plugin.getMessagePrefix() + "§aCleared " + count + " dropped item entities.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 22) {
                    // Slots 22 and 28 both lead to the performance menu.
                    plugin.getDashboardGuiManager().openPerformanceMenu(player);
                } else if (slot == 23) {
                    plugin.getVisibilityManager().hideAll();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aAll players are now hidden from your view.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 24) {
                    plugin.getVisibilityManager().showAll();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aAll players are now visible to you.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 25) {
                    // The current state is read and its opposite written, so each click flips it
                    // once. This uses the two-argument setGodMode, while the Recording toggle also
                    // passes the clicker as the third argument.
                    boolean active = plugin.getGodModeManager().isGodModeActive(player);
                    plugin.getGodModeManager().setGodMode(player, !active);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aGod mode set to " + (!active ? "§aON" : "§cOFF") + ".");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 28) {
                    plugin.getDashboardGuiManager().openPerformanceMenu(player);
                } else if (slot == 29) {
                    plugin.getDashboardGuiManager().openAdminToolsMenu(player);
                } else if (slot == 30) {
                    plugin.getDashboardGuiManager().openSettingsMenu(player);
                } else if (slot == 31) {
                    plugin.getDashboardGuiManager().openHelpMenu(player);
                } else if (slot == 32) {
                    plugin.getDashboardGuiManager().openServerLockMenu(player);
                } else if (slot == 33) {
                    // The SYT menu starts at page 1. The SYT case below turns pages by adding one
                    // to or subtracting one from the holder's page.
                    plugin.getDashboardGuiManager().openSytLocationsMenu(player, 1);
                }
                break;

            case "RECORDING":
                // Slot-based mapping for Recording GUI
                if (slot == 10) { // START RECORDING
                    // Start and stop close the menu and do not reopen it. The preset and layout
                    // buttons below all return the player to a freshly opened Recording menu after
                    // their change.
                    player.closeInventory();
                    plugin.getRecordingManager().startRecording(player);
                } else if (slot == 11) { // STOP RECORDING
                    player.closeInventory();
                    plugin.getRecordingManager().stopRecording(player);
                } else if (slot == 16) { // HELP MENU
                    plugin.getDashboardGuiManager().openHelpMenu(player);
                } else if (slot == 19) { // SCENE PRESET: DAY
                    // Each time preset sets the time in all worlds, then clears storm and thunder
                    // and sets a clear-weather duration of 12000 ticks for every world. Day passes
                    // 1000, Night 13000 and Sunset 12000, and the same clearing loop is used by
                    // Clear Weather and Build Showcase.
                    plugin.getRecordingManager().setTimeAllWorlds(1000);
                    for (World world : Bukkit.getWorlds()) {
                        world.setStorm(false);
                        world.setThundering(false);
                        world.setClearWeatherDuration(12000);
                    }
                    sendFeedback(player, plugin.getMessagePrefix() + "§aDay Scene Preset applied.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 20) { // SCENE PRESET: NIGHT
                    plugin.getRecordingManager().setTimeAllWorlds(13000);
                    for (World world : Bukkit.getWorlds()) {
                        world.setStorm(false);
                        world.setThundering(false);
                        world.setClearWeatherDuration(12000);
                    }
                    sendFeedback(player, plugin.getMessagePrefix() + "§aNight Scene Preset applied.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 21) { // SCENE PRESET: SUNSET
                    plugin.getRecordingManager().setTimeAllWorlds(12000);
                    for (World world : Bukkit.getWorlds()) {
                        world.setStorm(false);
                        world.setThundering(false);
                        world.setClearWeatherDuration(12000);
                    }
                    sendFeedback(player, plugin.getMessagePrefix() + "§aSunset Scene Preset applied.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 22) { // SCENE PRESET: RAIN
                    // Rain and Storm leave the time alone and set no clear-weather duration. Rain
                    // turns thunder off, while Storm turns it on.
                    for (World world : Bukkit.getWorlds()) {
                        world.setStorm(true);
                        world.setThundering(false);
                    }
                    sendFeedback(player, plugin.getMessagePrefix() + "§aRain Scene Preset applied.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 23) { // SCENE PRESET: STORM
                    for (World world : Bukkit.getWorlds()) {
                        world.setStorm(true);
                        world.setThundering(true);
                    }
                    sendFeedback(player, plugin.getMessagePrefix() + "§aStorm Scene Preset applied.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 24) { // SCENE PRESET: CLEAR WEATHER
                    for (World world : Bukkit.getWorlds()) {
                        world.setStorm(false);
                        world.setThundering(false);
                        world.setClearWeatherDuration(12000);
                    }
                    sendFeedback(player, plugin.getMessagePrefix() + "§aClear Weather Scene Preset applied.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 28) { // CINEMATIC PRESET
                    // Every scene preset sets four switches in the same order: player visibility,
                    // nametags, the clicker's own god mode and the chat lock. Cinematic hides
                    // players and nametags, turns god mode on and locks chat.
                    plugin.getVisibilityManager().hideAll();
                    plugin.getNameTagManager().hideAllNametags();
                    plugin.getGodModeManager().setGodMode(player, true, player);
                    plugin.getChatManager().setChatLocked(true, player);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aCinematic Preset configured successfully.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 29) { // SURVIVAL PRESET
                    // Survival and PvP apply identical settings: players and nametags shown, god
                    // mode off and chat unlocked. Only their feedback text differs.
                    plugin.getVisibilityManager().showAll();
                    plugin.getNameTagManager().showAllNametags();
                    plugin.getGodModeManager().setGodMode(player, false, player);
                    plugin.getChatManager().setChatLocked(false, player);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aSurvival Preset configured successfully.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 30) { // PVP PRESET
                    plugin.getVisibilityManager().showAll();
                    plugin.getNameTagManager().showAllNametags();
                    plugin.getGodModeManager().setGodMode(player, false, player);
                    plugin.getChatManager().setChatLocked(false, player);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aPvP Preset configured successfully.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 31) { // ROLEPLAY PRESET
                    // Roleplay keeps players visible but hides nametags, turns god mode on and
                    // locks chat.
                    plugin.getVisibilityManager().showAll();
                    plugin.getNameTagManager().hideAllNametags();
                    plugin.getGodModeManager().setGodMode(player, true, player);
                    plugin.getChatManager().setChatLocked(true, player);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aRoleplay Preset configured successfully.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 32) { // SMP PRESET
                    // SMP matches the Survival preset except that chat is locked.
                    plugin.getVisibilityManager().showAll();
                    plugin.getNameTagManager().showAllNametags();
                    plugin.getGodModeManager().setGodMode(player, false, player);
                    plugin.getChatManager().setChatLocked(true, player);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aSMP Preset configured successfully.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 33) { // BUILD SHOWCASE PRESET
                    // Build Showcase is the Cinematic setup plus the Sunset time value 12000 and
                    // the clear-weather loop.
                    plugin.getVisibilityManager().hideAll();
                    plugin.getNameTagManager().hideAllNametags();
                    plugin.getGodModeManager().setGodMode(player, true, player);
                    plugin.getChatManager().setChatLocked(true, player);
                    plugin.getRecordingManager().setTimeAllWorlds(12000);
                    for (World world : Bukkit.getWorlds()) {
                        world.setStorm(false);
                        world.setThundering(false);
                        world.setClearWeatherDuration(12000);
                    }
                    sendFeedback(player, plugin.getMessagePrefix() + "§aBuild Showcase Preset configured successfully.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 37) { // RECORDING LAYOUT: HIDE PLAYERS
                    // The layout buttons change one setting each, unlike the presets above, and
                    // then reopen the Recording menu.
                    plugin.getVisibilityManager().hideAll();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aAll players are now hidden from your view.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 38) { // RECORDING LAYOUT: SHOW PLAYERS
                    plugin.getVisibilityManager().showAll();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aAll players are now visible to you.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 39) { // RECORDING LAYOUT: HIDE NAMETAGS
                    plugin.getNameTagManager().hideAllNametags();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aPhysical overhead nametags are now hidden.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 40) { // RECORDING LAYOUT: SHOW NAMETAGS
                    plugin.getNameTagManager().showAllNametags();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aPhysical overhead nametags are now visible.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 41) { // RECORDING LAYOUT: TOGGLE GOD MODE
                    // The clicker is passed both as the target and as the third argument, so this
                    // toggles the clicker's own god mode.
                    boolean active = plugin.getGodModeManager().isGodModeActive(player);
                    plugin.getGodModeManager().setGodMode(player, !active, player);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aGod mode has been set to " + (!active ? "§aON" : "§cOFF") + ".");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 42) { // PLAYER ACTIONS TAB
                    // Opens page 1 of the player picker for the PLAYER_ACTIONS kind; the selection
                    // case below passes the same kind string when it turns pages.
                    plugin.getDashboardGuiManager().openPlayerSelectionMenu(player, "PLAYER_ACTIONS", 1);
                } else if (slot == 46) { // QUICK FIX: CLEAR ITEMS
                    // Unlike the dashboard's clear button, this one reports zero removals with a
                    // separate message and the refusal sound. Its messages use a literal RecHelp
                    // prefix rather than the configured message prefix.
                    int count = 0;
                    for (World world : Bukkit.getWorlds()) {
                        for (Chunk chunk : world.getLoadedChunks()) {
                            for (Entity ent : chunk.getEntities()) {
                                if (ent instanceof Item) {
                                    ent.remove();
                                    count++;
                                }
                            }
                        }
                    }
                    if (count > 0) {
                        sendFeedback(player, "RecHelp: Cleared " + count + " dropped item entities.");
                        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    } else {
                        sendFeedback(player, "RecHelp: No dropped items found.");
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.4f, 1.0f);
                    }
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 47) { // QUICK FIX: PERFORMANCE BOOST
                    plugin.getDashboardGuiManager().openPerformanceMenu(player);
                }
                break;

            case "WORLD":
                if (slot == 10) {
                    plugin.getRecordingManager().setTimeAllWorlds(1000);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aTime set to Day across all worlds.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 11) {
                    plugin.getRecordingManager().setTimeAllWorlds(13000);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aTime set to Night across all worlds.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 12) {
                    // Slots 12 and 13 both call setClear; only their feedback messages differ.
                    plugin.getWeatherManager().setClear();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aWeather locked to clear across all worlds.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 13) {
                    plugin.getWeatherManager().setClear();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aWeather set to Clear across all worlds.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 14) {
                    plugin.getWeatherManager().setRain();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aWeather set to Rain across all worlds.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 15) {
                    plugin.getWeatherManager().setThunder();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aWeather set to Thunderstorm across all worlds.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                }
                break;

            case "PERFORMANCE":
                // Quick optimization combines three steps: it clears the items, drops the global
                // view distance to 2, and calls cleanup and then loadCache on the IRP menu
                // manager, the refresh the message calls database summaries. The items count in
                // the message comes from this loop.
                if (slot == 10) { // QUICK OPTIMIZATION
                    int items = 0;
                    for (World world : Bukkit.getWorlds()) {
                        for (Chunk chunk : world.getLoadedChunks()) {
                            for (Entity ent : chunk.getEntities()) {
                                if (ent instanceof Item) {
                                    ent.remove();
                                    items++;
                                }
                            }
                        }
                    }
                    plugin.getChunkManager().setGlobalViewDistance(2);
                    plugin.getIrpGuiManager().cleanup();
                    plugin.getIrpGuiManager().loadCache();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aQuick optimization completed. Cleared " + items + " items, set view distance to 2 chunks, and refreshed database summaries.");
                    // This is the only branch that plays the level-up sound instead of the usual
                    // pickup sound.
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
                    plugin.getDashboardGuiManager().openPerformanceMenu(player);
                } else if (slot == 19) { // FORCE DAY
                    plugin.getRecordingManager().setTimeAllWorlds(1000);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aTime set to Day across all worlds.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openPerformanceMenu(player);
                } else if (slot == 20) { // FORCE NIGHT
                    plugin.getRecordingManager().setTimeAllWorlds(13000);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aTime set to Night across all worlds.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openPerformanceMenu(player);
                } else if (slot == 21) { // CLEAR WEATHER
                    // The same clearing loop as the Recording presets, but the message calls it
                    // locked; the weather stays clear for the 12000 ticks set here.
                    for (World world : Bukkit.getWorlds()) {
                        world.setStorm(false);
                        world.setThundering(false);
                        world.setClearWeatherDuration(12000);
                    }
                    sendFeedback(player, plugin.getMessagePrefix() + "§aWeather locked to clear across all worlds.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openPerformanceMenu(player);
                } else if (slot == 22) { // CLEAR ALL ITEMS
                    int count = 0;
                    for (World world : Bukkit.getWorlds()) {
                        for (Chunk chunk : world.getLoadedChunks()) {
                            for (Entity ent : chunk.getEntities()) {
                                if (ent instanceof Item) {
                                    ent.remove();
                                    count++;
                                }
                            }
                        }
                    }
                    sendFeedback(player, plugin.getMessagePrefix() + "§aCleared " + count + " dropped items.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openPerformanceMenu(player);
                } else if (slot == 23) { // LOW VIEW DISTANCE
                    // Slots 23 and 28 both set the global view distance to 2 and give the same
                    // message.
                    plugin.getChunkManager().setGlobalViewDistance(2);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aChanged global View Distance to 2 Chunks.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openPerformanceMenu(player);
                } else if (slot == 24) { // RECORDING MODE
                    // Slots 24 and 25 only navigate, to the Recording and Players menus, and
                    // change nothing.
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 25) { // PLAYER VISIBILITY
                    plugin.getDashboardGuiManager().openPlayersMenu(player);
                } else if (slot == 28) { // SERVER OPTIMIZATION: LOW VIEW DIST
                    plugin.getChunkManager().setGlobalViewDistance(2);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aChanged global View Distance to 2 Chunks.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openPerformanceMenu(player);
                } else if (slot >= 29 && slot <= 32) { // VIEW DISTANCES: 4, 6, 8, 10 chunks
                    // Four adjacent slots map to even distances. Slot 29 gives 4 + 0 * 2 = 4, slot
                    // 30 gives 6, slot 31 gives 8 and slot 32 gives 4 + 3 * 2 = 10. Together with
                    // slot 28 this gives a row of 2, 4, 6, 8 and 10 chunks.
                    int distance = 4 + (slot - 29) * 2;
                    plugin.getChunkManager().setGlobalViewDistance(distance);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aChanged global View Distance to " + distance + " Chunks.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openPerformanceMenu(player);
                }
                break;

            case "PLAYERS":
                // These switches give feedback but do not reopen the Players menu.
                if (slot == 10) { // HIDE ALL
                    plugin.getVisibilityManager().hideAll();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aAll players are now hidden from your view.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 11) { // SHOW ALL
                    plugin.getVisibilityManager().showAll();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aAll players are now visible to you.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 12) { // HIDE NAMETAGS
                    plugin.getNameTagManager().hideAllNametags();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aPhysical overhead nametags are now hidden for all players.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 13) { // SHOW NAMETAGS
                    plugin.getNameTagManager().showAllNametags();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aPhysical overhead nametags are now visible for all players.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 14) { // PLAYER CONTROLS
                    // The same PLAYER_ACTIONS picker the Recording menu opens from its slot 42.
                    plugin.getDashboardGuiManager().openPlayerSelectionMenu(player, "PLAYER_ACTIONS", 1);
                }
                break;

            case "PLAYER_ACTIONS_SELECTION":
                // Heads are matched by material wherever they sit, so the page-arrow test below
                // runs only for other items. The owner comes from the head's skull meta. An owner
                // who is missing or offline makes the click do nothing, with no message.
                if (clicked.getType() == Material.PLAYER_HEAD) {
                    SkullMeta meta = (SkullMeta) clicked.getItemMeta();
                    OfflinePlayer target = meta.getOwningPlayer();
                    if (target != null && target.isOnline()) {
                        plugin.getDashboardGuiManager().openPlayerActionMenu(player, target.getPlayer());
                    }
                } else if (slot == 53 && clicked.getType() == Material.ARROW) {
                    // The next page is the holder's page plus one. No upper bound is applied here,
                    // so the arrow at slot 53 is expected only where a further page exists.
                    int nextPage = holder.getPage() + 1;
                    plugin.getDashboardGuiManager().openPlayerSelectionMenu(player, "PLAYER_ACTIONS", nextPage);
                }
                break;

            case "PLAYER_CONTROLS": {
                // The holder targetUuid stores the player's UUID
                Player target = Bukkit.getPlayer(holder.getTargetUuid());
                if (target == null || !target.isOnline()) {
                    sendFeedback(player, plugin.getMessagePrefix() + "§cThat player is no longer online.");
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.4f, 1.0f);
                    plugin.getDashboardGuiManager().openPlayersMenu(player);
                    return;
                }

                if (slot == 10) { // TOGGLE FREEZE
                    // Freeze state is looked up by UUID and flipped. The message shows ON in red
                    // and OFF in green, the reverse of the god-mode colours.
                    boolean frozen = plugin.getFreezeManager().isFrozen(target.getUniqueId());
                    if (!frozen) {
                        plugin.getFreezeManager().freeze(target);
                    } else {
                        plugin.getFreezeManager().unfreeze(target);
                    }
                    sendFeedback(player, plugin.getMessagePrefix() + "§aSet freeze status for " + target.getName() + " to " + (!frozen ? "§cON" : "§aOFF") + ".");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    // Every per-target action except teleport reopens the action menu for the same
                    // target, so the new holder carries the UUID for the next click.
                    plugin.getDashboardGuiManager().openPlayerActionMenu(player, target);
                } else if (slot == 11) { // TOGGLE GOD MODE
                    boolean active = plugin.getGodModeManager().isGodModeActive(target);
                    // The clicker is passed as the third argument, as in the god-mode picker
                    // below.
                    plugin.getGodModeManager().setGodMode(target, !active, player);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aSet God Mode for " + target.getName() + " to " + (!active ? "§aON" : "§cOFF") + ".");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openPlayerActionMenu(player, target);
                } else if (slot == 12) { // TELEPORT TO PLAYER
                    // Teleporting does not reopen the menu, so the dashboard stays as it was
                    // before the teleport. A riding tag display would make the server refuse the
                    // teleport; the tag is rebuilt after it.
                    player.eject();
                    player.teleport(target);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aTeleported to " + target.getName() + ".");
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.0f);
                } else if (slot == 13) { // HIDE PLAYER
                    // Hiding and showing take only the target player.
                    plugin.getVisibilityManager().hidePlayer(target);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aPlayer " + target.getName() + " is now hidden from your view.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openPlayerActionMenu(player, target);
                } else if (slot == 14) { // SHOW PLAYER
                    plugin.getVisibilityManager().showPlayer(target);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aPlayer " + target.getName() + " is now visible to you.");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openPlayerActionMenu(player, target);
                }
                break;
            }

            case "ADMIN_TOOLS":
                // This button matches the Recording menu's slot 46, with the same messages, except
                // that it does not reopen a menu afterward.
                if (slot == 10) { // QUICK FIX: CLEAR ITEMS
                    int count = 0;
                    for (World world : Bukkit.getWorlds()) {
                        for (Chunk chunk : world.getLoadedChunks()) {
                            for (Entity ent : chunk.getEntities()) {
                                if (ent instanceof Item) {
                                    ent.remove();
                                    count++;
                                }
                            }
                        }
                    }
                    if (count > 0) {
                        sendFeedback(player, "RecHelp: Cleared " + count + " dropped item entities.");
                        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    } else {
                        sendFeedback(player, "RecHelp: No dropped items found.");
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.4f, 1.0f);
                    }
                } else if (slot == 11) { // TOGGLE FREEZE selection menu
                    // Both pickers open at page 1. Their selection cases below reopen them with
                    // these same kind strings, FREEZE and GODMODE.
                    plugin.getDashboardGuiManager().openPlayerSelectionMenu(player, "FREEZE", 1);
                } else if (slot == 12) { // TOGGLE GOD MODE selection menu
                    plugin.getDashboardGuiManager().openPlayerSelectionMenu(player, "GODMODE", 1);
                }
                break;

            case "SETTINGS":
                if (slot == 13) { // TOGGLE BACKUP SNAPSHOTS (inventory-rollback.snapshots.on-join)
                    // getBoolean falls back to true when the key is missing, so the first click on
                    // a config without it writes false. The value is saved to disk before the menu
                    // is reopened, so the change is on disk straight away.
                    boolean current = plugin.getConfig().getBoolean("inventory-rollback.snapshots.on-join", true);
                    boolean toggled = !current;
                    plugin.getConfig().set("inventory-rollback.snapshots.on-join", toggled);
                    plugin.saveConfig();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aJoin backups have been " + (toggled ? "§aENABLED" : "§cDISABLED") + ".");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openSettingsMenu(player);
                } else if (slot == 15) { // TOGGLE PRIVATE MESSAGE BLOCKING (chat.block-private-messages)
                    // Same toggle-and-save steps as the backup setting, also defaulting to true
                    // when the key is absent.
                    boolean current = plugin.getConfig().getBoolean("chat.block-private-messages", true);
                    boolean toggled = !current;
                    plugin.getConfig().set("chat.block-private-messages", toggled);
                    plugin.saveConfig();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aBlocking of private messages during recording set to " + (toggled ? "§aENABLED" : "§cDISABLED") + ".");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                    plugin.getDashboardGuiManager().openSettingsMenu(player);
                }
                break;

            case "KITS":
                // Kits are not saved from the menu; the player is pointed to the command instead.
                if (slot == 10) { // SAVE KIT prompt
                    player.closeInventory();
                    sendFeedback(player, plugin.getMessagePrefix() + "§eTo save your inventory as a kit, type: §b/rh kit save <name>");
                } else if (slot >= 19 && slot <= 44) {
                    // Clicked a kit bundle
                    String name = clicked.getItemMeta().getDisplayName();
                    // Only items whose display name starts with the exact coloured kit label count
                    // as kits, and any other item in slots 19 to 44 is ignored. For a name made of
                    // that label followed by pvp, the replace below leaves pvp.
                    if (name != null && name.startsWith("§eKit: §f")) {
                        String kitName = name.replace("§eKit: §f", "");
                        if (event.isLeftClick()) {
                            // Give kit
                            player.closeInventory();
                            // The kit is given by running the command as the clicker, with the
                            // clicker's own name as the recipient, so the command's permission
                            // checks and messages apply. isLeftClick is also true for a shift-left
                            // click.
                            player.performCommand("rechelp kit give " + kitName + " " + player.getName());
                            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                        } else if (event.isRightClick()) {
                            // Delete kit
                            plugin.getKitManager().deleteKit(kitName);
                            sendFeedback(player, plugin.getMessagePrefix() + "§aDeleted kit: §f" + kitName);
                            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                            plugin.getDashboardGuiManager().openKitsMenu(player); // Reload list
                        }
                    }
                }
                break;

            case "FREEZE_SELECTION":
                if (clicked.getType() == Material.PLAYER_HEAD) {
                    SkullMeta meta = (SkullMeta) clicked.getItemMeta();
                    // Unlike the god-mode picker, this one resolves the head owner to a UUID first
                    // and reports an offline target instead of doing nothing.
                    OfflinePlayer target = meta.getOwningPlayer();
                    if (target != null) {
                        UUID targetUuid = target.getUniqueId();
                        boolean frozen = plugin.getFreezeManager().isFrozen(targetUuid);
                        Player targetPlayer = Bukkit.getPlayer(targetUuid);
                        if (targetPlayer != null && targetPlayer.isOnline()) {
                            if (!frozen) {
                                plugin.getFreezeManager().freeze(targetPlayer);
                            } else {
                                plugin.getFreezeManager().unfreeze(targetPlayer);
                            }
                            sendFeedback(player, plugin.getMessagePrefix() + "§aSet freeze status for " + target.getName() + " to " + (!frozen ? "§cON" : "§aOFF") + ".");
                            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                            // The same page is reopened so the player stays where they were in the
                            // list.
                            plugin.getDashboardGuiManager().openPlayerSelectionMenu(player, "FREEZE", holder.getPage()); // Refresh page
                        } else {
                            sendFeedback(player, plugin.getMessagePrefix() + "§cPlayer " + target.getName() + " is offline.");
                            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.4f, 1.0f);
                        }
                    }
                } else if (slot == 53 && clicked.getType() == Material.ARROW) {
                    int nextPage = holder.getPage() + 1;
                    plugin.getDashboardGuiManager().openPlayerSelectionMenu(player, "FREEZE", nextPage);
                }
                break;

            case "GODMODE_SELECTION":
                if (clicked.getType() == Material.PLAYER_HEAD) {
                    SkullMeta meta = (SkullMeta) clicked.getItemMeta();
                    OfflinePlayer target = meta.getOwningPlayer();
                    // An owner who is offline makes the click do nothing, with no message.
                    if (target != null && target.isOnline()) {
                        Player targetPlayer = target.getPlayer();
                        boolean active = plugin.getGodModeManager().isGodModeActive(targetPlayer);
                        plugin.getGodModeManager().setGodMode(targetPlayer, !active, player);
                        sendFeedback(player, plugin.getMessagePrefix() + "§aSet God Mode for " + targetPlayer.getName() + " to " + (!active ? "§aON" : "§cOFF") + ".");
                        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                        plugin.getDashboardGuiManager().openPlayerSelectionMenu(player, "GODMODE", holder.getPage()); // Refresh page
                    }
                } else if (slot == 53 && clicked.getType() == Material.ARROW) {
                    int nextPage = holder.getPage() + 1;
                    plugin.getDashboardGuiManager().openPlayerSelectionMenu(player, "GODMODE", nextPage);
                }
                break;

            case "HELP":
                if (slot == 10) { // Recording Menu
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (slot == 11) { // Performance
                    plugin.getDashboardGuiManager().openPerformanceMenu(player);
                } else if (slot == 12) { // Players
                    plugin.getDashboardGuiManager().openPlayersMenu(player);
                } else if (slot == 13) { // IRP
                    plugin.getIrpGuiManager().openPlayersGui(player, 1);
                } else if (slot == 14) { // Kits
                    plugin.getDashboardGuiManager().openKitsMenu(player);
                } else if (slot == 15) { // World
                    plugin.getDashboardGuiManager().openWorldMenu(player);
                } else if (slot == 16) { // Admin
                    plugin.getDashboardGuiManager().openAdminToolsMenu(player);
                }
                break;

            case "SEARCH_RESULTS":
                // Open the menu matching the clicked result's icon
                if (clicked.getType() == Material.FEATHER) { // Performance
                    plugin.getDashboardGuiManager().openPerformanceMenu(player);
                } else if (clicked.getType() == Material.PAPER) { // Recording
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                } else if (clicked.getType() == Material.BUNDLE) { // Kits
                    plugin.getDashboardGuiManager().openKitsMenu(player);
                } else if (clicked.getType() == Material.CLOCK) { // World
                    plugin.getDashboardGuiManager().openWorldMenu(player);
                } else if (clicked.getType() == Material.RECOVERY_COMPASS) { // IRP
                    plugin.getIrpGuiManager().openPlayersGui(player, 1);
                } else if (clicked.getType() == Material.SHIELD) { // Admin
                    plugin.getDashboardGuiManager().openAdminToolsMenu(player);
                } else if (clicked.getType() == Material.SPYGLASS) {
                    plugin.getDashboardGuiManager().openRecordingMenu(player);
                }
                break;

            case "SERVER_LOCK":
                if (slot == 10) { // Enable Lock
                    // The lock buttons send feedback and reopen the lock menu but play no extra
                    // sound beyond the click sound. Slot 13 only plays the pickup sound.
                    plugin.getServerLockManager().setEnabled(true);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aServer Lock has been §eENABLED§a.");
                    plugin.getDashboardGuiManager().openServerLockMenu(player);
                } else if (slot == 11) { // Disable Lock
                    plugin.getServerLockManager().setEnabled(false);
                    sendFeedback(player, plugin.getMessagePrefix() + "§aServer Lock has been §cDISABLED§a.");
                    plugin.getDashboardGuiManager().openServerLockMenu(player);
                } else if (slot == 12) { // Player Management
                    // The picker for the allow list; its clicks come back through the
                    // SERVER_LOCK_SELECTION case with the SERVER_LOCK kind string.
                    plugin.getDashboardGuiManager().openPlayerSelectionMenu(player, "SERVER_LOCK", 1);
                } else if (slot == 13) { // Custom Message
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.2f);
                } else if (slot == 14) { // Clear All
                    plugin.getServerLockManager().clearAllowedPlayers();
                    sendFeedback(player, plugin.getMessagePrefix() + "§aAllowed players list cleared successfully.");
                    plugin.getDashboardGuiManager().openServerLockMenu(player);
                }
                break;

            case "SERVER_LOCK_SELECTION":
                // Slot 45 here returns to the lock menu whatever the item, once the shared back
                // check above has not matched an arrow name on it.
                if (slot == 45) { // Back button
                    plugin.getDashboardGuiManager().openServerLockMenu(player);
                } else if (clicked.getType() == Material.PLAYER_HEAD) {
                    SkullMeta meta = (SkullMeta) clicked.getItemMeta();
                    // A head with no meta or no owning player is ignored.
                    if (meta != null && meta.getOwningPlayer() != null) {
                        UUID uuid = meta.getOwningPlayer().getUniqueId();
                        String name = meta.getOwningPlayer().getName();
                        ServerLockManager lockMgr = plugin.getServerLockManager();
                        // Each click flips membership: a player on the allow list is removed, and
                        // any other player is added.
                        if (lockMgr.isAllowed(uuid)) {
                            lockMgr.removePlayer(uuid);
                            sendFeedback(player, plugin.getMessagePrefix() + "§cRemoved §b" + name + "§c from the allow list.");
                        } else {
                            // getName can return null, and then the UUID string is stored as the
                            // name.
                            lockMgr.addPlayer(uuid, name != null ? name : uuid.toString());
                            sendFeedback(player, plugin.getMessagePrefix() + "§aAdded §b" + name + "§a to the allow list.");
                        }
                        // Refresh the selection menu to show updated states
                        int currentPage = holder.getPage();
                        // The current page is reopened so the updated allow states show without
                        // moving the player in the list.
                        plugin.getDashboardGuiManager().openPlayerSelectionMenu(player, "SERVER_LOCK", currentPage);
                    }
                } else if (slot == 53 && clicked.getType() == Material.ARROW) {
                    plugin.getDashboardGuiManager().openPlayerSelectionMenu(player, "SERVER_LOCK", holder.getPage() + 1);
                }
                break;

            case "SYT_LOCATIONS":
                event.setCancelled(true); // Entire SYT GUI is cancelled
                // Gray glass panes are filler in this menu, so clicking one does nothing.
                if (clicked == null || clicked.getType() == Material.AIR || clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) {
                    return;
                }
                if (slot == 10) { // Save Location
                    player.closeInventory();
                    // Both prompts close the menu and store a prompt state string, SAVE_SYT or
                    // DELETE_SYT, under the player's UUID in the dashboard manager. The player
                    // then types the location name in chat, as the message asks.
                    plugin.getDashboardGuiManager().setChatPromptState(player.getUniqueId(), "SAVE_SYT");
                    sendFeedback(player, plugin.getMessagePrefix() + "§eType the name of the location to save in chat:");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.0f);
                } else if (slot == 11) { // Delete Location
                    player.closeInventory();
                    plugin.getDashboardGuiManager().setChatPromptState(player.getUniqueId(), "DELETE_SYT");
                    sendFeedback(player, plugin.getMessagePrefix() + "§eType the name of the location to delete in chat:");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.4f, 1.0f);
                } else if (slot == 45) { // Navigation Back / Dashboard
                    // Page 1 leads back to the dashboard, and any later page goes back one page.
                    if (holder.getPage() > 1) {
                        plugin.getDashboardGuiManager().openSytLocationsMenu(player, holder.getPage() - 1);
                    } else {
                        plugin.getDashboardGuiManager().openDashboard(player);
                    }
                    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.3f, 1.0f);
                } else if (slot == 53) { // Navigation Next / Close
                    // Pages hold 21 locations, three rows of seven, so the page count is the total
                    // divided by 21 and rounded up: 22 locations give ceil(1.05) = 2 pages. On the
                    // last page, or with no locations at all (0 pages), this button closes the
                    // menu instead.
                    int totalLocations = plugin.getSytLocationManager().getLocationNames().size();
                    int maxPages = (int) Math.ceil(totalLocations / 21.0);
                    if (holder.getPage() < maxPages) {
                        plugin.getDashboardGuiManager().openSytLocationsMenu(player, holder.getPage() + 1);
                        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.3f, 1.0f);
                    } else {
                        player.closeInventory();
                    }
                } else if (slot >= 19 && slot <= 43 && (slot % 9 != 0 && slot % 9 != 8)) {
                    // Inside standard list spots (19-25, 28-34, 37-43)
                    if (clicked.getType() == Material.PAPER || clicked.getType() == Material.BARRIER) {
                        // The slot test above keeps only columns 2 to 8, dropping slots 26, 27, 35
                        // and 36, whose remainders mod 9 are 8 or 0. The location name is taken
                        // from the item's display name with colour codes stripped.
                        String rawName = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
                        // Strip the "📍 " prefixed indicator if present
                        if (rawName.startsWith("📍 ")) {
                            // The pin emoji is a surrogate pair, two Java chars, so substring(2)
                            // removes only the emoji and leaves the space. For example, "📍 Spawn"
                            // becomes " Spawn", and the trim below gives "Spawn".
                            rawName = rawName.substring(2);
                        }
                        rawName = rawName.trim();

                        if (event.isLeftClick() && clicked.getType() == Material.PAPER) {
                            // The manager returns null when it cannot produce the location, which
                            // is reported as an offline or unloaded world while the menu stays
                            // open.
                            Location targetLoc = plugin.getSytLocationManager().getLocation(rawName);
                            if (targetLoc != null) {
                                player.closeInventory();
                                // A riding tag display would make the server refuse the
                                // teleport; the tag is rebuilt after it.
                                player.eject();
                                player.teleport(targetLoc);
                                sendFeedback(player, plugin.getMessagePrefix() + "§aTeleported to \"§f" + rawName + "§a\".");
                                player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.4f, 1.2f);
                            } else {
                                sendFeedback(player, plugin.getMessagePrefix() + "§cWorld for location \"§f" + rawName + "§c\" is offline or unloaded.");
                            }
                        } else if (event.isRightClick()) {
                            // Right-click deletes the location from a paper or barrier item alike,
                            // with no confirmation, then reopens the same page.
                            plugin.getSytLocationManager().deleteLocation(rawName);
                            sendFeedback(player, plugin.getMessagePrefix() + "§aDeleted SYT Location \"§f" + rawName + "§a\" successfully.");
                            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.4f, 1.0f);
                            // Refresh GUI
                            plugin.getDashboardGuiManager().openSytLocationsMenu(player, holder.getPage());
                        }
                    }
                }
                break;
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags fire their own event instead of a click event, so without this cancel items could
        // be spread across slots even though every click is cancelled. As with clicks, only the
        // top inventory's holder is checked.
        if (event.getInventory().getHolder() instanceof DashboardGuiHolder) {
            event.setCancelled(true); // Prevent drag item moving in our custom GUIs
        }
    }

    /**
     * Sends chat feedback unless the player is in creator mode. Callers play their sounds
     * separately, so a player in creator mode still hears every result without seeing the message.
     */
    private void sendFeedback(Player player, String message) {
        if (!plugin.getCreatorModeManager().isCreatorModeActive(player)) {
            player.sendMessage(message);
        }
    }
}
