/*
 * Drives /rh syt through TestServer as an op, a plain player and the console. It checks that a
 * saved location lands in config.yml under a lower-cased name, that teleport and list find it
 * whatever the case, and that delete removes it. It also checks that bad or refused requests
 * answer once each, save nothing and leave the admin where he stood.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 23: saved locations, /rh syt. */
class SytLocationTest {

    /**
     * One location goes through its whole life: set at a known spot, read back from disk,
     * teleported to, listed and deleted.
     */
    @Test
    void locationIsStoredInConfigAndTeleportedTo(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            s.join("Bob", "127.0.0.2");
            // Yaw 90 is set so the saved yaw can be checked; the half blocks on X and Z show later
            // how the list rounds them.
            admin.teleport(new Location(s.world(), 10.5, 70, -20.5, 90, 0));
            s.say(admin, "/rh syt set Stage");
            // Loads the file from disk, not the plugin's config in memory, so this passes only if
            // the set was written out; the key is stage even though Stage was typed.
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(TestServer.dataFolder(root).resolve("config.yml").toFile());
            assertEquals(List.of("world", 10.5, 70.0, -20.5, 90.0), List.of(saved.getString("syt-locations.stage.world"),
                    saved.getDouble("syt-locations.stage.x"), saved.getDouble("syt-locations.stage.y"),
                    saved.getDouble("syt-locations.stage.z"), saved.getDouble("syt-locations.stage.yaw")));

            // Moves away first, so the next check can pass only if the teleport really happened.
            admin.teleport(new Location(s.world(), 0, 64, 0));
            // STAGE finds the entry saved as stage, so lookups ignore case.
            s.say(admin, "/rh syt STAGE");
            assertEquals(new Location(s.world(), 10.5, 70, -20.5, 90, 0), admin.getLocation());
            // Marks where the reply to list begins among the admin's received lines.
            int from = admin.getReceived().size();
            s.say(admin, "/rh syt list");
            // The third line after list shows whole numbers: 10.5 as 10, 70.0 as 70 and -20.5 as
            // -20.
            assertEquals("• stage (world: 10, 70, -20)", TestServer.since(admin, from).get(2));
            s.say(admin, "/rh syt delete stage");
            // Checks the raw text, so nothing containing stage may remain anywhere in config.yml.
            assertFalse(Files.readString(TestServer.dataFolder(root).resolve("config.yml")).contains("stage"));
        }
    }

    /**
     * Each request below is answered in order, and the admin's lines must match the six expected
     * one to one, so a missing or extra reply fails.
     */
    @Test
    void reservedMissingOrConsoleRequestsAndPlayersWithoutPermissionAreRefused(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer bob = s.join("Bob", "127.0.0.2");
            Location start = admin.getLocation();
            int from = admin.getReceived().size();
            // No subcommand gives the general usage; set without a name gives the set usage.
            s.say(admin, "/rh syt");
            s.say(admin, "/rh syt set");
            // List with a capital L is still refused as reserved.
            s.say(admin, "/rh syt set List");
            // An unknown name gets the same reply whether teleported to or deleted.
            s.say(admin, "/rh syt nowhere");
            s.say(admin, "/rh syt delete nowhere");
            s.say(admin, "/rh syt list");
            // Bob is not op, so this is refused, and the refusal goes to Bob, not into the admin's
            // six lines.
            s.say(bob, "/rh syt set bobs");
            // The console's answer goes to the console, so it adds nothing to the admin's lines
            // and is checked only through the saved names below.
            s.console("rh syt set x");
            assertEquals(List.of("[RecHelp] Usage: /rechelp syt <set|delete|list|name> [name]",
                    "[RecHelp] Usage: /rechelp syt set <name>",
                    "[RecHelp] Cannot use reserved keyword as location name.",
                    "[RecHelp] Location \"nowhere\" does not exist.",
                    "[RecHelp] Location \"nowhere\" does not exist.",
                    "[RecHelp] No SYT locations saved yet."), TestServer.since(admin, from));
            // received joins every line with a newline, so endsWith checks Bob's last line.
            assertTrue(TestServer.received(bob).endsWith("[RecHelp] You do not have permission to execute this command."));
            // Location equals compares world, coordinates, yaw and pitch, so the admin did not
            // move at all.
            assertEquals(start, admin.getLocation());
            // None of set List, Bob's set bobs or the console's set x stored anything.
            assertEquals(List.of(), s.plugin.getSytLocationManager().getLocationNames());
        }
    }
}
