/*
 * Tests the server lock, which refuses logins from players who are not on an allow list. Each test
 * starts a TestServer in a JUnit temporary folder, sends commands as chat lines through say, and
 * then checks either the lines a player received (taken with since) or the last console line. The
 * first test builds an allow list and follows logins as the list and the lock change. The second
 * test checks argument and permission errors. It then starts a second server on the same root
 * folder to show that the lock is still on after a restart.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 22: the server lock, /rh serverlock. */
class ServerLockTest {

    /**
     * The kick text expected at the end of the console line that is logged for each refused login.
     */
    private static final String REFUSED = "lost connection: Server Locked\nThis server is currently in Recording Mode.\nOnly authorized actors can join.";

    @Test
    void loginNotOnTheListIsRefusedWithTheKickMessage(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            List<String> console = s.consoleLines;
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer bob = s.join("Bob", "127.0.0.2");
            s.say(admin, "/rh serverlock add Admin");
            s.say(admin, "/rh serverlock add Bob");
            s.say(admin, "/rh serverlock add Dave");
            s.say(admin, "/rh serverlock on");
            // The message count is taken before the list command. Passing from + 1 to since skips
            // the first line received after that point, and subList then keeps the next four
            // lines.
            int from = admin.getReceived().size();
            s.say(admin, "/rh serverlock list");
            assertEquals(List.of("Allowed Players List:", "• Admin", "• Bob", "• Dave"), TestServer.since(admin, from + 1).subList(0, 4));

            // join returns null when the login is refused. Carl was never added to the list.
            assertNull(s.join("Carl", "127.0.0.3"));
            assertEquals("Carl (127.0.0.3) " + REFUSED, console.get(console.size() - 1));
            assertNotNull(s.join("Dave", "127.0.0.4"));
            s.say(admin, "/rh serverlock remove Bob");
            // Bob leaves so that his next join goes through the login check again, now that he is
            // off the list.
            s.server.quit(bob);
            assertNull(s.join("Bob", "127.0.0.2"));
            s.say(admin, "/rh serverlock off");
            // When the lock is off, a name that is not on the list gets in again.
            assertNotNull(s.join("Carl", "127.0.0.3"));
        }
    }

    @Test
    void lockSurvivesRestartAndCommandsCheckTheirArguments(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer carl = s.join("Carl", "127.0.0.3");
            s.say(admin, "/rh group create actors");
            // Completion for add offers the online players, Admin and Carl.
            assertEquals(List.of("Admin", "Carl"), s.server.tabComplete(admin, "/rh serverlock add "));
            // Completion for remove offers Carl before he has been added, and the lowercase prefix
            // "c" still matches "Carl".
            assertEquals(List.of("Carl"), s.server.tabComplete(admin, "/rh serverlock remove c"));
            int from = admin.getReceived().size();
            s.say(admin, "/rh serverlock");
            s.say(admin, "/rh serverlock add");
            s.say(admin, "/rh serverlock remove Carl");
            s.say(admin, "/rh serverlock add Carl");
            // A second add of the same name is rejected, not stored twice.
            s.say(admin, "/rh serverlock add Carl");
            s.say(admin, "/rh serverlock lock");
            s.say(carl, "/rh serverlock on");
            s.say(admin, "/rh serverlock clear");
            s.say(admin, "/rh serverlock list");
            // The lock stays on with an empty list, so the restart below has something to read
            // back.
            s.say(admin, "/rh serverlock on");
            assertEquals(List.of("[RecHelp] Usage: /rechelp serverlock <on|off|add|remove|list|clear> [player]",
                    "[RecHelp] Usage: /rechelp serverlock add <player>",
                    "[RecHelp] Player \"Carl\" is not on the allow list.",
                    "[RecHelp] Successfully added Carl to the allow list.",
                    "[RecHelp] Player \"Carl\" is already on the allow list.",
                    "[RecHelp] Unknown action. Use on, off, add, remove, list, clear.",
                    "[RecHelp] Allowed players list cleared successfully.",
                    "[RecHelp] The allowed player list is currently empty.",
                    "[RecHelp] Server Lock has been ENABLED. Only allowed players can join."), TestServer.since(admin, from));
            assertTrue(TestServer.received(carl).endsWith("[RecHelp] You do not have permission to execute this command."));
        }
        // The lock is read from config.yml after a restart, and operators are not let through.
        try (TestServer s = TestServer.start(root)) {
            List<String> console = s.consoleLines;
            // Admin is not on the list, because it was cleared before the first server closed.
            assertNull(s.join("Admin"));
            assertTrue(console.get(console.size() - 1).endsWith(REFUSED));
        }
    }
}
