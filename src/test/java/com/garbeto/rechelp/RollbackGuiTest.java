/*
 * Tests the rollback GUI opened by /rh irp restore: a list of players, a player's screen, death
 * backups, an inventory preview and a confirm button that restores the chosen snapshot. A shared
 * setup kills Bob while he holds diamonds, so a DEATH snapshot exists and his live inventory is
 * empty. The walk-through checks restored items and messages. The refusal test checks permissions
 * on both the command and the confirm screen, and refuses restores while the target is dead or
 * offline.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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

/** Job 20: the rollback GUI, /rh irp restore [player]. */
class RollbackGuiTest {

    /**
     * Returns the title after the click and one tick, or null once no inventory is open, so tests
     * can assert the next screen in one line.
     */
    private static String click(TestServer s, CraftPlayer p, int slot) {
        s.server.click(p, slot, ClickType.LEFT, -1);
        s.tick(1);
        return title(p);
    }

    private static String title(CraftPlayer p) {
        return p.hasGuiOpen() ? ChatColor.stripColor(p.getOpenInventory().getTitle()) : null;
    }

    private static String itemName(CraftPlayer p, int slot) {
        return ChatColor.stripColor(p.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getDisplayName());
    }

    // Bob dies holding diamonds, which leaves a DEATH snapshot, then respawns empty-handed.
    private static CraftPlayer bobDiesWithDiamonds(TestServer s) throws Exception {
        CraftPlayer bob = s.join("Bob", "127.0.0.2");
        bob.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
        bob.setHealth(0);
        s.server.respawn(bob);
        s.tick(5);
        // An empty slot after respawn makes the later restore visible in Bob's inventory.
        assertNull(bob.getInventory().getItem(0));
        return bob;
    }

    @Test
    void adminWalksFromPlayersListToRestore(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            s.join("Carl", "127.0.0.3");
            CraftPlayer bob = bobDiesWithDiamonds(s);

            s.say(admin, "/rh irp restore");
            assertEquals("Rollback » Players List", title(admin));
            assertEquals("Bob", itemName(admin, 1));
            // Slot 1 opens Bob's screen; slot 12 there lists death backups; slot 0 previews the
            // first backup.
            assertEquals("Rollback » Bob", click(s, admin, 1));
            assertEquals("Death Backups - Bob", click(s, admin, 12));
            assertEquals("Inventory Preview - Bob", click(s, admin, 0));
            // Slot 45 of the preview holds the backed-up diamonds.
            assertEquals(Material.DIAMOND, admin.getOpenInventory().getTopInventory().getItem(45).getType());
            // Slot 17 confirms; the GUI closing gives a null title.
            assertNull(click(s, admin, 17));

            assertEquals(new ItemStack(Material.DIAMOND, 5), bob.getInventory().getItem(0));
            assertTrue(TestServer.received(admin).contains("Successfully restored Bob using snapshot #"));
            assertTrue(TestServer.received(bob).endsWith("Your player state was restored by an administrator."));
        }
    }

    @Test
    void restoreIsRefusedForUnknownDeadOrOfflineTargetsAndWithoutPermission(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer carl = s.join("Carl", "127.0.0.3");
            CraftPlayer bob = bobDiesWithDiamonds(s);
            int from = admin.getReceived().size();
            s.say(admin, "/rh irp restore Nobody");
            s.say(carl, "/rh irp restore");
            assertTrue(TestServer.received(carl).endsWith("[RecHelp] You do not have permission to execute this command."));
            assertFalse(carl.hasGuiOpen());
            // The confirm screen asks for the restore permission too.
            String id = s.plugin.getInventoryRollbackManager().getStorage().loadSnapshots(bob.getUniqueId()).get(0).getSnapshotId();
            s.plugin.getIrpGuiManager().openConfirmGui(carl, bob.getUniqueId(), id);
            click(s, carl, 2);
            assertTrue(TestServer.received(carl).endsWith("[RecHelp] You do not have permission to restore inventories."));

            // The player's own screen opens straight from the name; a dead target is not restored.
            s.say(admin, "/rh irp restore bob");
            assertEquals("Rollback » Bob", title(admin));
            click(s, admin, 12);
            click(s, admin, 0);
            // Bob dies while the preview is open, so the confirm click meets a dead target.
            bob.setHealth(0);
            assertNull(click(s, admin, 17));
            s.server.respawn(bob);
            s.say(admin, "/rh irp restore Bob");
            click(s, admin, 12);
            click(s, admin, 0);
            // Bob quits before the confirm, so the target is offline.
            s.server.quit(bob);
            assertNull(click(s, admin, 17));
            assertEquals(List.of("[RecHelp] No IRP backups found for player: Nobody",
                    "[RecHelp] Player Bob is currently dead. They must respawn first.",
                    "[RecHelp] Bob must be online before this backup can be restored."),
                    TestServer.since(admin, from).stream().filter(l -> l.startsWith("[RecHelp]")).toList());
            // None of the refused restores put the diamonds back.
            assertNull(bob.getInventory().getItem(0));
        }
    }
}
