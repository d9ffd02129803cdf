/*
 * Tests the plugin's start and stop. The first start writes the jar's default config.yml
 * unchanged. An older config is migrated once, keeping its own text while gaining new defaults.
 * Closing the server ends a running recording and undoes the world and player changes it made.
 * Each test starts a TestServer on a temporary root and checks the config file or the plugin state
 * directly.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.GameRule;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: start and stop. */
class StartStopTest {

    @Test
    void firstStartWritesTheJarsDefaultConfig(@TempDir Path root) throws Exception {
        // The written file must equal the jar's config.yml byte for byte, read as UTF-8.
        try (TestServer s = TestServer.start(root); InputStream jarDefault = RecHelp.class.getResourceAsStream("/config.yml")) {
            String written = Files.readString(TestServer.dataFolder(root).resolve("config.yml"));
            assertEquals(new String(jarDefault.readAllBytes(), StandardCharsets.UTF_8), written);
            // The false default means the assertion passes only if the key is really set to true.
            assertTrue(s.plugin.getConfig().getBoolean("chunk-manager.enabled", false));
        }
    }

    @Test
    void oldConfigIsMigratedOnceAndKeepsItsText(@TempDir Path root) throws Exception {
        Path config = TestServer.dataFolder(root).resolve("config.yml");
        Files.createDirectories(config.getParent());
        // The old file has a comment of its own, an & colour-code prefix and on-join set to false,
        // and it has no chunk-manager section.
        String old = "# my own comment\nprefix: '&8[&6Rec&8] &r'\ninventory-rollback:\n  snapshots:\n    on-join: false";
        Files.writeString(config, old);
        try (TestServer s = TestServer.start(root)) {
            String migrated = Files.readString(config);
            assertTrue(migrated.startsWith("# my own comment\n"));
            // After migration, on-join reads true although the old file set it to false. The
            // missing chunk-manager.maximum-distance is filled in as 35.
            assertTrue(s.plugin.getConfig().getBoolean("inventory-rollback.snapshots.on-join", false));
            assertEquals(35, s.plugin.getConfig().getInt("chunk-manager.maximum-distance", 0));
            // The & codes of the prefix are turned into § codes.
            assertEquals("§8[§6Rec§8] §r", s.plugin.getMessagePrefix());
        }
        // A second start must leave the migrated file exactly as it is, so migration runs only
        // once.
        String once = Files.readString(config);
        TestServer.start(root).close();
        assertEquals(once, Files.readString(config));
    }

    @Test
    void stopEndsRecordingAndRestoresActors(@TempDir Path root) throws Exception {
        // No try-with-resources here, because the checks below must run after close.
        TestServer s = TestServer.startLicensed(root);
        CraftPlayer admin = s.joinOp("Director");
        CraftPlayer actor = s.join("Actor");
        s.say(admin, "/rh start");
        // 200 ticks let the countdown finish, so recording is fully active before the changes are
        // made.
        s.tick(200);
        s.say(admin, "/rh players hideall");
        s.say(admin, "/rh nametag hide Actor");
        s.say(admin, "/rh freeze Actor");
        assertTrue(s.plugin.getRecordingManager().isRecordingActive());
        assertFalse(s.world().getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE));
        assertFalse(admin.canSee(actor));
        assertTrue(s.plugin.getFreezeManager().isFrozen(actor.getUniqueId()));

        // Closing the server shuts the plugin down. The checks after it show the daylight cycle,
        // visibility, the nametag team and the freeze all restored.
        s.close();

        assertTrue(s.world().getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE));
        assertTrue(admin.canSee(actor));
        assertNull(s.server.getScoreboardManager().getMainScoreboard().getEntryTeam("Actor"));
        assertFalse(s.plugin.getFreezeManager().isFrozen(actor.getUniqueId()));
    }
}
