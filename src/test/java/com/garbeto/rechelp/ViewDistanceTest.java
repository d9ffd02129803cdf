/*
 * Drives /rh chunk through TestServer and reads each player's view distance. A requested distance
 * is held between the configured minimum and a maximum of 10, and the admin is told when it is
 * changed. A per-player or all-players distance is applied again when a player joins, and reset
 * brings players back to 10. The second test checks that bad arguments, an offline target, a
 * player without permission and a disabled chunk manager each get one reply and leave the distance
 * at 10.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 21: view distance, /rh chunk. */
class ViewDistanceTest {

    @Test
    void distanceIsKeptInBoundsAndReappliedOnJoin(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            // Raises the minimum to 4 in the plugin's config while it runs, so the request for 3
            // below becomes 4.
            s.plugin.getConfig().set("chunk-manager.minimum-distance", 4);
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer bob = s.join("Bob", "127.0.0.2");
            CraftPlayer carl = s.join("Carl", "127.0.0.3");

            s.say(admin, "/rh chunk Bob 3");
            assertEquals(4, bob.getViewDistance());
            int from = admin.getReceived().size();
            // 40 is over the maximum: the reply names what was asked, what was applied and why.
            s.say(admin, "/rh chunk Bob 40");
            assertEquals(List.of("[RecHelp] Requested: 40", "[RecHelp] Applied: 10", "[RecHelp] Reason: Maximum allowed distance is 10."),
                    TestServer.since(admin, from));
            s.say(admin, "/rh chunk Bob 6");
            // Setting Bob to 6 leaves Carl at 10, where every player here starts.
            assertEquals(10, carl.getViewDistance());
            s.server.quit(bob);
            bob = s.join("Bob", "127.0.0.2");
            // Bob's 6 was kept and is applied again when he rejoins.
            assertEquals(6, bob.getViewDistance());

            s.say(admin, "/rh chunk all 5");
            CraftPlayer dave = s.join("Dave", "127.0.0.4");
            // all 5 overrides Bob's 6 and Carl's 10, and Dave, joining after it, gets 5 too.
            assertEquals(List.of(5, 5, 5), List.of(bob.getViewDistance(), carl.getViewDistance(), dave.getViewDistance()));
            s.say(admin, "/rh chunk info Dave");
            // Reads only the last line the admin got after info.
            assertEquals("Using Forced Distance: YES", TestServer.since(admin, admin.getReceived().size() - 1).get(0));

            s.say(admin, "/rh chunk reset Bob");
            // Resetting Bob gives him 10 but leaves Carl on the all-players 5.
            assertEquals(List.of(10, 5), List.of(bob.getViewDistance(), carl.getViewDistance()));
            s.say(admin, "/rh chunk reset all");
            s.server.quit(carl);
            carl = s.join("Carl", "127.0.0.3");
            // Dave, online, is back at 10, and Carl, rejoining, is not given 5 again, so reset all
            // clears the stored value for later joins too.
            assertEquals(List.of(10, 10), List.of(carl.getViewDistance(), dave.getViewDistance()));
        }
    }

    /**
     * Each request below is answered in order, and the admin's lines must match the six expected
     * exactly.
     */
    @Test
    void wrongArgumentsOfflinePlayersMissingPermissionAndDisabledManagerChangeNothing(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer carl = s.join("Carl", "127.0.0.3");
            int from = admin.getReceived().size();
            s.say(admin, "/rh chunk");
            s.say(admin, "/rh chunk Nobody 5");
            // abc is not a number, so nothing is applied.
            s.say(admin, "/rh chunk Carl abc");
            // all without a distance gives the all usage.
            s.say(admin, "/rh chunk all");
            s.say(admin, "/rh chunk info Nobody");
            // Carl is not op; his refusal goes only to him.
            s.say(carl, "/rh chunk Carl 5");
            // Turns the manager off while it runs; the next request is otherwise valid and is
            // still refused.
            s.plugin.getConfig().set("chunk-manager.enabled", false);
            s.say(admin, "/rh chunk Carl 5");
            assertEquals(List.of("[RecHelp] Usage: /rechelp chunk <player|all|reset|info> ...",
                    "[RecHelp] Player Nobody is not online.",
                    "[RecHelp] Invalid distance number.",
                    "[RecHelp] Usage: /rechelp chunk all <distance>",
                    "[RecHelp] Player Nobody is not online.",
                    "[RecHelp] Chunk Manager is currently disabled in configuration."), TestServer.since(admin, from));
            assertEquals("[RecHelp] You do not have permission to execute this command.", TestServer.since(carl, carl.getReceived().size() - 1).get(0));
            // Carl is still at 10, so none of the requests, the one made after disabling included,
            // changed him.
            assertEquals(10, carl.getViewDistance());
        }
    }
}
