/*
 * Drives the /rh dashboard by simulated inventory clicks and checks menu titles, item texts and
 * the world and plugin state each button changes. The helpers read the open top inventory and
 * strip colour codes, so assertions compare plain text. Slot numbers form paths through the menus:
 * 11 leads to the recording centre, 33 to saved locations (or to a preset inside the recording
 * centre), 32 to the server lock, 30 to chat settings, 45 goes back and 49 closes.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 31: the dashboard GUI. */
class DashboardGuiTest {

    /**
     * A click is followed by one tick, so work the plugin runs on the next tick has happened
     * before the test inspects the result.
     */
    private static void click(TestServer s, CraftPlayer p, int slot, ClickType type) {
        s.server.click(p, slot, type, -1);
        s.tick(1);
    }

    /**
     * Clicks each slot in turn with a left click, so one call can walk a path of several menus.
     */
    private static void click(TestServer s, CraftPlayer p, int... slots) {
        for (int slot : slots) {
            click(s, p, slot, ClickType.LEFT);
        }
    }

    private static String title(CraftPlayer p) {
        // "none" stands in for no open GUI, so assertEquals compares strings instead of meeting a
        // null title.
        return p.hasGuiOpen() ? ChatColor.stripColor(p.getOpenInventory().getTitle()) : "none";
    }

    private static ItemStack item(CraftPlayer p, int slot) {
        return p.getOpenInventory().getTopInventory().getItem(slot);
    }

    private static String text(CraftPlayer p, int slot) {
        ItemStack item = item(p, slot);
        // Joins the display name and the lore list's toString, so a button reads like "« Previous
        // Page [Go to page 1]", with the lore in brackets.
        return ChatColor.stripColor(item.getItemMeta().getDisplayName() + " " + item.getItemMeta().getLore());
    }

    @Test
    void playerOpensDashboardAndAppliesARecordingPreset(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            s.say(admin, "/rh");
            assertEquals("RecHelp - Dashboard", title(admin));
            click(s, admin, 11);
            assertEquals("Dashboard » Recording Center", title(admin));
            // A storm is set first so the preset's weather change can be seen.
            s.world().setStorm(true);
            int from = admin.getReceived().size();
            click(s, admin, 20);
            assertTrue(TestServer.since(admin, from).contains("[RecHelp] Night Scene Preset applied."));
            // The range allows for the few ticks that pass after the preset sets the time.
            assertTrue(s.world().getTime() >= 13000 && s.world().getTime() < 13010);
            assertFalse(s.world().hasStorm());
            // The menu is reopened and the clicked button is still there, not taken.
            assertEquals(Material.CLOCK, item(admin, 20).getType());
            // Slot 45 returns to the dashboard and slot 49 there closes the inventory.
            click(s, admin, 45);
            assertEquals("RecHelp - Dashboard", title(admin));
            click(s, admin, 49);
            assertFalse(admin.hasGuiOpen());
        }
    }

    @Test
    void recordingMenuShowsBuildShowcaseAndThePluginsPvpState(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            // PvP is switched off by command before the menu opens, so slot 13 must reflect the
            // plugin's current state.
            s.say(admin, "/rh pvp off");
            s.say(admin, "/rh");
            click(s, admin, 11);
            assertTrue(text(admin, 13).contains("PvP Mode: OFF"), text(admin, 13));
            assertTrue(text(admin, 33).startsWith("Build Showcase Preset"), text(admin, 33));
            click(s, admin, 33);
            assertTrue(s.plugin.getChatManager().isChatLocked());
            assertTrue(s.plugin.getGodModeManager().isGodModeActive(admin));
            // The build showcase preset locks chat, gives the clicker god mode and sets the time
            // near 12000.
            assertTrue(s.world().getTime() >= 12000 && s.world().getTime() < 12010);
            s.say(admin, "/rh pvp on");
            // Going back and reopening the recording centre rebuilds slot 13 with the new PvP
            // state.
            click(s, admin, 45, 11);
            assertTrue(text(admin, 13).contains("PvP Mode: ON"), text(admin, 13));
        }
    }

    @Test
    void savedLocationsPageBackAndDeleteEntriesInUnloadedWorlds(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            // Saves 22 locations, spot10 to spot31, at the admin's position.
            for (int i = 10; i < 32; i++) {
                s.say(admin, "/rh syt set spot" + i);
            }
            // Written straight into the in-memory config, this entry points to a world that is not
            // loaded and brings the count to 23.
            s.plugin.getConfig().set("syt-locations.aaa.world", "world_gone");
            s.say(admin, "/rh");
            click(s, admin, 33);
            // The entry "aaa" is expected in the first list slot and is shown as a barrier because
            // its world is missing.
            assertEquals(Material.BARRIER, item(admin, 19).getType());
            // A left click on that entry leaves the player on the same menu.
            click(s, admin, 19);
            assertEquals("Dashboard » SYT Locations", title(admin));
            click(s, admin, 53);
            // Twenty-three entries need a second page.
            assertTrue(text(admin, 16).contains("Active Page: 2/2"), text(admin, 16));
            click(s, admin, 45);
            assertEquals("Dashboard » SYT Locations", title(admin));
            assertTrue(text(admin, 16).contains("Active Page: 1/2"), text(admin, 16));
            int from = admin.getReceived().size();
            // A right click deletes the entry under the cursor, here "aaa".
            click(s, admin, 19, ClickType.RIGHT);
            assertTrue(TestServer.since(admin, from).contains("[RecHelp] Deleted SYT Location \"aaa\" successfully."));
            assertFalse(s.plugin.getSytLocationManager().exists("aaa"));
            // After the deletion the total drops from 23 to 22.
            assertTrue(text(admin, 16).contains("Total locations: 22"), text(admin, 16));
            // Two clicks on slot 53 end with no inventory open.
            click(s, admin, 53, 53);
            assertFalse(admin.hasGuiOpen());
        }
    }

    @Test
    void serverLockSelectorReachesPlayersPastTheFirstPage(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            // Adds 28 players, which with the admin gives 29 and fills more than the first
            // selector page.
            for (int i = 1; i <= 28; i++) {
                s.join("Actor" + i, "127.0.1." + i);
            }
            s.say(admin, "/rh");
            // Dashboard to server lock (32), then the player selector (12), then the next page
            // (53).
            click(s, admin, 32, 12, 53);
            assertEquals("« Previous Page [Go to page 1]", text(admin, 45));
            String head = text(admin, 10);
            assertTrue(head.contains("[BLOCKED]"), head);
            click(s, admin, 10);
            // Takes the player name from "Player: <name> ...", reading up to the first space after
            // the prefix.
            String name = head.substring("Player: ".length(), head.indexOf(' ', "Player: ".length()));
            assertTrue(s.plugin.getServerLockManager().isAllowed(s.server.getPlayerExact(name).getUniqueId()));
            assertTrue(text(admin, 10).contains("[ALLOWED]"), text(admin, 10));
            // On page 2, slot 45 goes to page 1, where the same slot becomes the way back to the
            // server lock menu.
            click(s, admin, 45);
            assertEquals("« Back to Server Lock [Return to Server Lock settings.]", text(admin, 45));
        }
    }

    @Test
    void privateMessageBlockFollowsTheSetting(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            CraftPlayer actor = s.join("Actor", "127.0.0.2");
            s.say(admin, "/rh chat off");
            // This is the reply a sender gets while chat is locked.
            String blocked = "[RecHelp] Recording Mode is active. Chat is temporarily disabled.";
            int from = actor.getReceived().size();
            s.say(actor, "/msg Director hi");
            assertEquals(List.of(blocked), TestServer.since(actor, from));
            s.say(admin, "/rh");
            // Slot 30 opens the chat settings and slot 15 toggles the private-message block.
            click(s, admin, 30, 15);
            // The default of true means a missing key counts as blocking, so only an explicit
            // false passes.
            assertFalse(s.plugin.getConfig().getBoolean("chat.block-private-messages", true));
            from = actor.getReceived().size();
            s.say(actor, "/msg Director hi");
            assertFalse(TestServer.since(actor, from).contains(blocked), TestServer.since(actor, from).toString());
            // A second click on slot 15 turns the block back on, and /tell is caught as well as
            // /msg.
            click(s, admin, 15);
            from = actor.getReceived().size();
            s.say(actor, "/tell Director hi");
            assertEquals(List.of(blocked), TestServer.since(actor, from));
        }
    }
}
