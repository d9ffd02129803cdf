/*
 * Tests /rh fake, which adds fake names to each player's tab list beside the real players. The
 * tests cover the count setting, the info summary, refusals and saving to config.yml. fakes reads
 * only the extra tab entries the client holds. savedConfig reads the file on disk, so persistence
 * is checked apart from memory. The last test restarts the server and has a real player join under
 * a fake's name to see that fake replaced.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 29: fake population in the tab list. */
class FakePopulationTest {

    // The fake entries this player's client shows beside the online players.
    private static List<String> fakes(CraftPlayer player) {
        // Copying the values into a list lets tests compare the same names in the same order
        // across players.
        return new ArrayList<>(player.getExtraTabEntries().values());
    }

    private static YamlConfiguration savedConfig(Path root) {
        return YamlConfiguration.loadConfiguration(TestServer.dataFolder(root).resolve("config.yml").toFile());
    }

    @Test
    void fakesFillEveryTabListFollowTheCountAndLeaveWhenOff(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer viewer = s.join("Viewer");
            s.say(admin, "/rh fake on");
            // Fifty fakes appear before any count is set.
            assertEquals(50, fakes(admin).size());
            assertEquals(fakes(admin), fakes(viewer));
            // 52 = 50 fakes + Admin + Viewer.
            assertEquals(52, viewer.getTabList().size());

            s.say(admin, "/rh fake set 5");
            List<String> five = fakes(admin);
            assertEquals(5, five.size());
            assertEquals(five, fakes(viewer));

            CraftPlayer late = s.join("Late");
            // The ticks give the plugin time to send the fakes to the player who joined late.
            s.tick(10);
            assertEquals(five, fakes(late));

            int from = admin.getReceived().size();
            s.say(admin, "/rh fake info");
            // Real players are Admin, Viewer and Late, so displayed online is 5 + 3 = 8.
            assertEquals(List.of("=== Fake Online Population Info ===", "Enabled: Yes", "Fake Players: 5",
                    "Real Players: 3", "Displayed Online: 8", "======================================"),
                    TestServer.since(admin, from));

            s.say(admin, "/rh fake off");
            for (CraftPlayer p : List.of(admin, viewer, late)) {
                assertEquals(List.of(), fakes(p));
            }
            // Turning the feature off keeps the stored count of 5 and only clears the enabled
            // flag.
            assertEquals(5, savedConfig(root).getInt("fake-population.count"));
            assertFalse(savedConfig(root).getBoolean("fake-population.enabled"));
        }
    }

    @Test
    void fakeCommandRefusesNonOpsAndBadAmounts(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer viewer = s.join("Viewer");
            int denied = viewer.getReceived().size();
            s.say(viewer, "/rh fake on");
            assertEquals(List.of("[RecHelp] You do not have permission to execute this command."),
                    TestServer.since(viewer, denied));
            int from = admin.getReceived().size();
            // "abc" is not an integer, -1 and 1601 fall outside 0..1600, and the empty amount is
            // trimmed away to leave the bare "set" form, which gets the usage line.
            for (String amount : List.of("abc", "-1", "1601", "")) {
                s.say(admin, ("/rh fake set " + amount).trim());
            }
            assertEquals(List.of("[RecHelp] Invalid amount. Please specify a valid integer.",
                    "[RecHelp] Amount must be between 0 and 1600.", "[RecHelp] Amount must be between 0 and 1600.",
                    "[RecHelp] Usage: /rechelp fake set <amount>"), TestServer.since(admin, from));
            assertFalse(s.plugin.getFakePlayerManager().isFakeEnabled());
            // The rejected amounts leave the default 50 and the feature still off.
            assertEquals(50, s.plugin.getFakePlayerManager().getFakeCount());
            assertEquals(List.of(), fakes(viewer));
        }
    }

    @Test
    void savedStateReturnsAfterRestartAndARealPlayerReplacesHisFake(@TempDir Path root) throws Exception {
        // No try-with-resources here, because restart replaces s; the new server is closed by the
        // try below.
        TestServer s = TestServer.startLicensed(root);
        CraftPlayer admin = s.joinOp("Admin");
        s.say(admin, "/rh fake set 3");
        s.say(admin, "/rh fake on");
        s = s.restart();
        try (TestServer t = s) {
            CraftPlayer viewer = t.join("Viewer");
            // Forty ticks let the restored fakes reach the new viewer.
            t.tick(40);
            List<String> shown = fakes(viewer);
            assertEquals(3, shown.size());

            String taken = shown.get(0);
            // A real player joins with the first fake's name.
            CraftPlayer real = t.join(taken);
            t.tick(10);
            for (CraftPlayer p : List.of(viewer, real)) {
                assertEquals(3, fakes(p).size());
                assertFalse(fakes(p).contains(taken));
                // The count stays at 3 while the taken name moves out of the fakes, and it appears
                // once in the tab list, as the real player.
                assertEquals(1, Collections.frequency(p.getTabList(), taken));
            }
            // The other two fakes are kept, so only the taken one was replaced.
            assertTrue(fakes(viewer).containsAll(shown.subList(1, 3)));
        }
    }
}
