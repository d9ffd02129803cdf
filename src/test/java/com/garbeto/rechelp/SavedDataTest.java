/*
 * Tests that kits, positions, scenes, groups and inventory snapshots saved before a restart work
 * after it, each with a companion test of its error replies. Restart tests hold the server in a
 * variable that restart replaces and close it at the end instead of using try-with-resources. last
 * returns the newest line a player has received, item renders a slot as "TYPE xN", and block
 * places a block or reads back what the world stores. Several cases show that names are matched
 * without regard to case.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9, 15, 16, 17 and 19: kits, positions, scenes, groups and snapshots are found again after a restart. */
class SavedDataTest {

    private static String last(CraftPlayer player) {
        // Offset 0 yields every line the player has received; an empty list gives "" so
        // comparisons never meet an index error.
        List<String> lines = TestServer.since(player, 0);
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    private static String item(CraftPlayer player, int slot) {
        ItemStack item = player.getInventory().getItem(slot);
        // A null slot stays null, so assertNull can check empty slots.
        return item == null ? null : item.getType() + " x" + item.getAmount();
    }

    // Places the block (if data is given) and returns what the world stores there.
    private static CraftBlock.Stored block(TestServer s, String data, int x, int y, int z) {
        if (data != null) {
            // The false flag sets the block without physics updates.
            s.world().getBlockAt(x, y, z).setBlockData(s.server.createBlockData(data), false);
        }
        return ((CraftWorld) s.world()).storedBlock(x, y, z);
    }

    @Test
    void positionSavedBeforeRestartTeleportsAfterIt(@TempDir Path root) throws Exception {
        TestServer s = TestServer.startLicensed(root);
        CraftPlayer director = s.joinOp("Director");
        // Saved as "Stage" and teleported to as "stage", which checks that names match in any
        // case.
        s.server.move(director, new Location(s.world(), 10.5, 70, -5.5, 90f, 10f));
        s.say(director, "/rh pos save Stage");
        s = s.restart();
        director = s.joinOp("Director");
        CraftPlayer actor = s.join("Actor");

        s.say(director, "/rh pos tp stage Actor");
        assertEquals("[RecHelp] Teleported 1 players to position \"stage\".", last(director));
        Location at = actor.getLocation();
        // All five values, including yaw and pitch, must come back after the restart.
        assertEquals(List.of(10.5, 70.0, -5.5, 90.0, 10.0), List.of(at.getX(), at.getY(), at.getZ(), (double) at.getYaw(), (double) at.getPitch()));
        s.close();
    }

    @Test
    void positionErrors(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer director = s.joinOp("Director");
            CraftPlayer actor = s.join("Actor");
            s.say(actor, "/rh pos save mine");
            // The actor is not an op, and the positions file is checked at the end to show nothing
            // was saved under "mine".
            assertEquals("[RecHelp] You do not have permission to execute this command.", last(actor));
            s.say(director, "/rh pos tp nowhere Actor");
            assertEquals("[RecHelp] Position \"nowhere\" does not exist.", last(director));
            s.say(director, "/rh pos save here");
            s.say(director, "/rh pos tp here Nobody");
            // "here" exists, so the refusal comes from the unmatched player target.
            assertEquals("[RecHelp] No online players matched target: \"Nobody\"", last(director));
            assertFalse(Files.readString(TestServer.dataFolder(root).resolve("positions.yml")).contains("mine"));
        }
    }

    @Test
    void kitSavedBeforeRestartIsGivenAndTakenBackAfterIt(@TempDir Path root) throws Exception {
        TestServer s = TestServer.startLicensed(root);
        CraftPlayer director = s.joinOp("Director");
        director.getInventory().setItem(0, new ItemStack(Material.DIAMOND_SWORD, 1));
        director.getInventory().setItem(1, new ItemStack(Material.BREAD, 5));
        s.say(director, "/rh kit save Fighter");
        s = s.restart();
        director = s.joinOp("Director");
        CraftPlayer actor = s.join("Actor");
        // Dirt in slot 3 shows that giving a kit replaces the whole inventory, not just the kit's
        // slots.
        actor.getInventory().setItem(3, new ItemStack(Material.DIRT, 9));

        s.say(director, "/rh kit list");
        assertEquals("[RecHelp] Saved Kits: Fighter", last(director));
        s.say(director, "/rh kit give fighter Actor");
        assertEquals("[RecHelp] Applied kit \"fighter\" to 1 players.", last(director));
        assertEquals(List.of("DIAMOND_SWORD x1", "BREAD x5"), List.of(item(actor, 0), item(actor, 1)));
        assertNull(item(actor, 3));

        // kit back restores the inventory held before the kit: dirt returns and the sword is gone.
        s.say(director, "/rh kit back Actor");
        assertEquals("DIRT x9", item(actor, 3));
        assertNull(item(actor, 0));
        s.say(director, "/rh kit back Actor");
        // The backup is used up, so a second back restores nobody.
        assertEquals("[RecHelp] Restored previous inventory backup for 0 players.", last(director));

        s.say(director, "/rh kit delete FIGHTER");
        assertEquals("[RecHelp] Kit \"FIGHTER\" deleted.", last(director));
        assertFalse(Files.readString(TestServer.dataFolder(root).resolve("kits.yml")).contains("Fighter"));
        s.close();
    }

    @Test
    void kitErrors(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer director = s.joinOp("Director");
            // The console cannot save a kit, so nothing is saved and the list stays empty.
            s.console("rh kit save Fighter");
            s.say(director, "/rh kit list");
            assertEquals("[RecHelp] No kits saved.", last(director));
            s.say(director, "/rh kit save Fighter");
            s.say(director, "/rh kit give Runner Director");
            assertEquals("[RecHelp] Kit \"Runner\" does not exist.", last(director));
            s.say(director, "/rh kit give Fighter Nobody");
            assertEquals("[RecHelp] No online players matched target: \"Nobody\"", last(director));
            s.say(director, "/rh kit delete Runner");
            assertEquals("[RecHelp] Kit \"Runner\" not found.", last(director));
            // A dot would split the name into nested keys that stop the next start.
            s.say(director, "/rh kit save v1.2");
            assertEquals("[RecHelp] Names cannot contain '.'.", last(director));
        }
    }

    @Test
    void groupSavedBeforeRestartIsATargetAndBlocksPvpAfterIt(@TempDir Path root) throws Exception {
        TestServer s = TestServer.startLicensed(root);
        CraftPlayer director = s.joinOp("Director");
        s.join("Red1");
        s.join("Red2");
        s.say(director, "/rh group create Red");
        s.say(director, "/rh group add Red Red1");
        // "red" adds to the group created as "Red".
        s.say(director, "/rh group add red Red2");
        s.say(director, "/rh group pvp off Red");
        s = s.restart();
        director = s.joinOp("Director");
        CraftPlayer red1 = s.join("Red1");
        CraftPlayer red2 = s.join("Red2");

        s.say(director, "/rh gm creative group:red");
        // The group target matches two players; the director, outside the group, keeps survival.
        assertEquals("[RecHelp] Set GameMode to CREATIVE for 2 players.", last(director));
        assertEquals(List.of(GameMode.CREATIVE, GameMode.CREATIVE, GameMode.SURVIVAL),
                List.of(red1.getGameMode(), red2.getGameMode(), director.getGameMode()));

        s.server.damage(red1, 5, red2);
        // With group PvP off, one member cannot hurt another: health stays at 20.
        assertEquals(20.0, red1.getHealth());
        s.server.damage(director, 5, red2);
        // A member can still hurt a player outside the group: 20 - 5 = 15.
        assertEquals(15.0, director.getHealth());
        s.say(director, "/rh group pvp on Red");
        s.server.damage(red1, 5, red2);
        assertEquals(15.0, red1.getHealth());
        s.close();
    }

    @Test
    void groupErrors(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer director = s.joinOp("Director");
            s.say(director, "/rh group create Red");
            // "RED" clashes with "Red", so group names are unique without regard to case.
            s.say(director, "/rh group create RED");
            assertEquals("[RecHelp] Group \"RED\" already exists.", last(director));
            s.say(director, "/rh group add Blue Director");
            assertEquals("[RecHelp] Group \"Blue\" does not exist.", last(director));
            s.say(director, "/rh group add Red Nobody");
            assertEquals("[RecHelp] Player \"Nobody\" is offline.", last(director));
            s.say(director, "/rh pos save here");
            s.say(director, "/rh pos tp here group:Red");
            // Red exists but has no online members, so the target matches no one.
            assertEquals("[RecHelp] No online players matched target: \"group:Red\"", last(director));
            s.say(director, "/rh group pvp off Blue");
            assertEquals("[RecHelp] Group \"Blue\" does not exist.", last(director));
            s.say(director, "/rh group delete red");
            s.say(director, "/rh group list");
            assertEquals("[RecHelp] No groups created.", last(director));
        }
    }

    @Test
    void snapshotsTakenBeforeRestartAreListedShownAndRestoredAfterIt(@TempDir Path root) throws Exception {
        TestServer s = TestServer.startLicensed(root);
        CraftPlayer director = s.joinOp("Director");
        CraftPlayer actor = s.join("Actor");
        // The ticks let the JOIN snapshot be taken before anything changes.
        s.tick(5);
        actor.getInventory().setItem(2, new ItemStack(Material.DIAMOND, 7));
        // Six damage leaves 20 - 6 = 14 health, which the manual snapshot records.
        s.server.damage(actor, 6, null);
        s.say(director, "/rh irp save Actor");
        // The reply carries the five-character snapshot id after '#'.
        Matcher manual = Pattern.compile("#(\\w{5}) for Actor").matcher(last(director));
        assertTrue(manual.find(), last(director));
        // Dirt, a death, a respawn and a quit after the manual save give later snapshots that must
        // not leak into the restore.
        actor.getInventory().setItem(3, new ItemStack(Material.DIRT, 64));
        actor.setHealth(0);
        s.server.respawn(actor);
        s.server.quit(actor);
        s = s.restart();
        director = s.joinOp("Director");

        int from = director.getReceived().size();
        s.say(director, "/rh irp list Actor");
        List<String> list = TestServer.since(director, from);
        // Snapshots are listed newest first; the reason is the second field of each " |
        // "-separated line.
        assertEquals(List.of("QUIT", "DEATH", "MANUAL", "JOIN"), list.subList(1, 5).stream().map(l -> l.split(" \\| ")[1]).toList());
        from = director.getReceived().size();
        // The id in lower case still finds the snapshot.
        s.say(director, "/rh irp info Actor " + manual.group(1).toLowerCase());
        assertEquals(List.of("Reason: MANUAL", "Health: 14.0/20.0", "Occupied Slots: 1"),
                List.of(TestServer.since(director, from).get(2), TestServer.since(director, from).get(5), TestServer.since(director, from).get(8)));
        s.say(director, "/rh irp restore Actor " + manual.group(1));
        // The actor quit before the restart, so the restore is refused until they join.
        assertEquals("[RecHelp] Player must be online to restore their inventory.", last(director));

        CraftPlayer back = s.join("Actor");
        s.say(director, "/rh irp restore Actor " + manual.group(1));
        assertEquals("[RecHelp] Successfully restored snapshot #" + manual.group(1) + " for Actor.", last(director));
        assertTrue(last(back).startsWith("[RecHelp] Your inventory and stats have been restored"));
        assertEquals(14.0, back.getHealth());
        assertEquals("DIAMOND x7", item(back, 2));
        // The dirt added after the manual save is gone, so the whole inventory was replaced.
        assertNull(item(back, 3));
        s.close();
    }

    @Test
    void snapshotErrors(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer director = s.joinOp("Director");
            CraftPlayer actor = s.join("Actor");
            s.say(actor, "/rh irp list Director");
            assertEquals("[RecHelp] You do not have permission to execute this command.", last(actor));
            s.say(director, "/rh irp save Nobody");
            assertEquals("[RecHelp] Player \"Nobody\" must be online to save a snapshot.", last(director));
            s.say(director, "/rh irp list Nobody");
            assertEquals("[RecHelp] No snapshots found for player Nobody.", last(director));
            s.say(director, "/rh irp info Actor ZZZZZ");
            assertEquals("[RecHelp] Snapshot with ID \"ZZZZZ\" not found for player Actor.", last(director));
            s.say(director, "/rh irp delete Actor ZZZZZ");
            assertEquals("[RecHelp] Snapshot with ID \"ZZZZZ\" not found for player Actor.", last(director));
        }
    }

    @Test
    void sceneSavedBeforeRestartResetsPlayersAndBlocks(@TempDir Path root) throws Exception {
        TestServer s = TestServer.startLicensed(root);
        CraftPlayer director = s.joinOp("Director");
        CraftPlayer actor = s.join("Actor");
        s.server.move(director, new Location(s.world(), 0.5, 64, 0.5));
        s.server.move(actor, new Location(s.world(), 2.5, 64, 1.5));
        actor.getInventory().setItem(0, new ItemStack(Material.BREAD, 2));
        actor.setHealth(16);
        actor.setGameMode(GameMode.CREATIVE);
        actor.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 6000, 1));
        block(s, "stone", 1, 64, 0);
        block(s, "chest", 0, 63, 0).inventory.setItem(4, new ItemStack(Material.DIAMOND, 3));
        block(s, "oak_sign", 2, 65, 2).lines[0][0] = "Take one";
        // Radius 3 around the director gives a 7 × 7 × 7 cube, 343 blocks, which includes every
        // block placed here.
        s.say(director, "/rh scene save Shot 3");
        // The block backup finishes over the following ticks, so the reply is read only after
        // them.
        s.tick(3);
        assertEquals("[RecHelp] Block backup for scene \"Shot\" saved successfully! (343 blocks saved)", last(director));
        s = s.restart();
        director = s.joinOp("Director");
        actor = s.join("Actor");
        // The stand-in's world starts empty, so the changed scene is built anew.
        block(s, "dirt", 1, 64, 0);
        // TNT at a spot that was air when saved, to check that air is restored too.
        block(s, "tnt", 3, 64, 3);
        // Slot 5 is filled only after the save, so the reset must empty it.
        block(s, "chest", 0, 63, 0).inventory.setItem(5, new ItemStack(Material.DIRT, 9));
        block(s, "oak_sign", 2, 65, 2).lines[0][0] = "Changed";
        s.server.move(actor, new Location(s.world(), 30, 70, 30));
        actor.getInventory().setItem(1, new ItemStack(Material.DIRT, 10));

        // The lower-case name finds the scene saved as "Shot".
        s.say(director, "/rh scene reset shot");
        s.tick(3);
        assertEquals("[RecHelp] Block restoration for scene \"shot\" complete! (343 blocks restored)", last(director));
        assertEquals("minecraft:stone", block(s, null, 1, 64, 0).data.getAsString());
        assertEquals("minecraft:air", block(s, null, 3, 64, 3).data.getAsString());
        CraftBlock.Stored chest = block(s, null, 0, 63, 0);
        assertEquals("DIAMOND x3", String.valueOf(chest.inventory.getItem(4)));
        // The chest gets its saved contents back, not a merge with the new ones.
        assertNull(chest.inventory.getItem(5));
        assertEquals("Take one", block(s, null, 2, 65, 2).lines[0][0]);
        Location at = actor.getLocation();
        assertEquals(List.of(2.5, 64.0, 1.5), List.of(at.getX(), at.getY(), at.getZ()));
        // Inventory, position, health, game mode and potion effect all return to their values at
        // save time.
        assertEquals(List.of("BREAD x2"), List.of(item(actor, 0)));
        assertNull(item(actor, 1));
        assertEquals(16.0, actor.getHealth());
        assertEquals(GameMode.CREATIVE, actor.getGameMode());
        assertEquals(PotionEffectType.SPEED, actor.getActivePotionEffects().iterator().next().getType());
        // The director is returned to the saved position too.
        assertEquals(0.5, director.getLocation().getX());
        s.close();
    }

    @Test
    void sceneErrors(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer director = s.joinOp("Director");
            s.say(director, "/rh scene reset nothing");
            assertEquals("[RecHelp] Scene \"nothing\" does not exist.", last(director));
            // The console cannot save a scene, so "Shot" is still unknown.
            s.console("rh scene save Shot");
            s.say(director, "/rh scene reset Shot");
            assertEquals("[RecHelp] Scene \"Shot\" does not exist.", last(director));
            // A bad radius refuses only the block backup; the players' states are saved first.
            s.say(director, "/rh scene save Shot 0");
            assertEquals("[RecHelp] Radius must be a positive integer.", last(director));
            s.tick(3);
            // No block file is written for the refused radius.
            assertFalse(Files.exists(TestServer.dataFolder(root).resolve("block_backups/shot.yml")));
            s.say(director, "/rh scene reset Shot");
            // The players' states saved before the refusal let this reset start.
            assertEquals("[RecHelp] Restoring scene state for \"Shot\"...", last(director));
            // A backup of a world that is not loaded still loads, and the reset says so.
            s.say(director, "/rh scene save Away 1");
            s.tick(3);
            Path file = TestServer.dataFolder(root).resolve("block_backups/away.yml");
            // The backup is rewritten to name a world that is not loaded.
            Files.writeString(file, Files.readString(file).replace("world: world", "world: set_world"));
            s.say(director, "/rh scene reset Away");
            s.tick(3);
            assertEquals("[RecHelp] Cannot restore blocks: world \"set_world\" is not loaded.", last(director));
        }
    }
}
