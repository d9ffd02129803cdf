/*
 * Tests hardcore mode with death bans, temporary op and IP bans through a running test server:
 * players join under chosen addresses, commands go in from an op, from the console or from a plain
 * player, and the checks read kick texts, console lines for refused logins, command replies and
 * the files the plugin writes. Two tests restart the server to show that bans and the temporary op
 * list are read back from disk. One shows which message a refused login gets when an address is IP
 * banned and the name is also death banned, and that the hardcore text replaces the death ban text
 * once hardcore mode is on.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 26: hardcore and death bans; job 27: temporary op; job 28: IP bans; their rules and error paths. */
class AdminSystemTest {

    /**
     * These texts are compared whole, both in the kick a player receives and in the console line
     * for a refused login.
     */
    private static final String IP_BANNED = "You are IP banned from this server.\nContact an administrator if you believe this is a mistake.";
    private static final String HARDCORE_DEATH = "☠ You died in Hardcore Mode.\nYou can no longer join this server.";
    private static final String DEATH_BANNED = "☠ You are death-banned from this server.";

    /**
     * Builds the whole console line the tests expect for a login refused with the given message.
     */
    private static String refusal(String name, String ip, String message) {
        return name + " (" + ip + ") lost connection: " + message;
    }

    // The answer to one command, colours stripped.
    private static List<String> answer(TestServer s, CraftPlayer p, String command) {
        int from = p.getReceived().size();
        s.say(p, command);
        return TestServer.since(p, from);
    }

    @Test
    void deathInHardcoreBansAndKicksAndTheBanRefusesTheLogin(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            List<String> log = s.consoleLines;
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer bob = s.join("Bob", "127.0.0.7");
            CraftPlayer carol = s.join("Carol", "127.0.0.3");
            // Hardcore on is announced to online players by title; a death followed by one tick
            // kicks the player, later logins are refused, and the death ban list shows the name
            // with its UUID.
            s.say(admin, "/rh hardcore on");
            assertTrue(TestServer.received(carol).contains("[title] ☠ Hardcore Mode Enabled | Deaths are now permanent"));
            carol.setHealth(0);
            s.tick(1);
            assertFalse(carol.isOnline());
            assertTrue(TestServer.received(carol).contains("[kicked] " + HARDCORE_DEATH));
            assertNull(s.join("Carol", "127.0.0.3"));
            assertTrue(log.contains(refusal("Carol", "127.0.0.3", HARDCORE_DEATH)));
            assertTrue(answer(s, admin, "/rh deathban list").contains("- Carol (" + carol.getUniqueId() + ")"));

            s.say(admin, "/rh deathban remove Carol");
            assertNotNull(s.join("Carol", "127.0.0.3"));
            // A manual death ban kicks an online player with the plain death ban text, and the ban
            // file stores it as UUID: name.
            s.say(admin, "/rh deathban Bob");
            assertFalse(bob.isOnline());
            assertTrue(TestServer.received(bob).contains("[kicked] " + DEATH_BANNED));
            assertTrue(Files.readString(TestServer.dataFolder(root).resolve("deathbans.yml")).contains(bob.getUniqueId() + ": Bob"));
        }
    }

    @Test
    void temporaryOpIsTakenBackOnQuitOrNextJoin(@TempDir Path root) throws Exception {
        // Not a try-with-resources block, because restart replaces s and a resource variable
        // cannot be reassigned.
        TestServer s = TestServer.startLicensed(root);
        try {
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer bob = s.join("Bob", "127.0.0.7");
            CraftPlayer carol = s.join("Carol", "127.0.0.3");
            s.say(admin, "/rh op Bob");
            s.say(admin, "/rh op Carol");
            assertTrue(bob.isOp());
            // A temporary op can run op-only commands on other players.
            s.say(bob, "/rh gm creative Admin");
            assertEquals(GameMode.CREATIVE, admin.getGameMode());
            assertTrue(answer(s, admin, "/rh op list").contains("- Bob"));
            bob.setGameMode(GameMode.CREATIVE);
            // Quitting takes the temporary op back and also returns the player's game mode to
            // survival although it was set to creative.
            s.server.quit(bob);
            assertFalse(s.server.getOfflinePlayer("Bob").isOp());
            assertEquals(GameMode.SURVIVAL, bob.getGameMode());

            // Carol is still a temporary op when the server stops; the server's op list keeps her.
            s = s.restart();
            // The server's op list still holds the player after the restart; on joining the plugin
            // takes the op away, commands are refused and the stored temp op list is left empty.
            s.server.getOfflinePlayer("Carol").setOp(true);
            carol = s.join("Carol", "127.0.0.3");
            assertFalse(carol.isOp());
            assertEquals("[RecHelp] You do not have permission to execute this command.", answer(s, carol, "/rh day").get(0));
            assertEquals("temp-ops: []", Files.readString(TestServer.dataFolder(root).resolve("temp_ops.yml")).trim());
        } finally {
            s.close();
        }
    }

    @Test
    void ipBanRefusesTheAddressAndKicksEveryoneOnIt(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            List<String> log = s.consoleLines;
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer bob = s.join("Bob", "127.0.0.7");
            CraftPlayer dave = s.join("Dave", "127.0.0.7");
            CraftPlayer carol = s.join("Carol", "127.0.0.3");
            // Banning one player's address kicks everyone on it, here two players, while a player
            // on another address stays on.
            assertEquals("[RecHelp] Successfully IP-banned Bob (127.0.0.7).", answer(s, admin, "/rh ipban Bob").get(0));
            assertFalse(bob.isOnline());
            assertFalse(dave.isOnline());
            assertTrue(carol.isOnline());
            assertTrue(TestServer.received(dave).contains("[kicked] " + IP_BANNED));
            // A new name on the banned address is refused, the same name on another address gets
            // in, and removing the ban lets the address back in.
            assertNull(s.join("Eve", "127.0.0.7"));
            assertTrue(log.contains(refusal("Eve", "127.0.0.7", IP_BANNED)));
            assertNotNull(s.join("Eve", "127.0.0.8"));
            assertTrue(answer(s, admin, "/rh ipban list").contains("- Bob (127.0.0.7)"));
            s.say(admin, "/rh ipban remove Bob");
            assertNotNull(s.join("Dave", "127.0.0.7"));
        }
    }

    @Test
    void bansSurviveRestartAndTheIpBanIsCheckedFirst(@TempDir Path root) throws Exception {
        TestServer s = TestServer.startLicensed(root);
        try {
            CraftPlayer admin = s.joinOp("Admin");
            s.join("Bob", "127.0.0.7");
            s.join("Carol", "127.0.0.3");
            s.say(admin, "/rh deathban Bob");
            // The IP ban is given by lowercase name after the player has been kicked, so it is
            // found from the name's last known address.
            s.say(admin, "/rh ipban bob");
            s.say(admin, "/rh deathban Carol");
            s = s.restart();
            List<String> log = s.consoleLines;
            // After the restart the player who is both IP banned and death banned is refused with
            // the IP ban text, not the death ban text.
            assertNull(s.join("Bob", "127.0.0.7"));
            assertNull(s.join("Carol", "127.0.0.3"));
            // With hardcore mode on, the same death banned player is refused with the hardcore
            // text instead of the plain death ban text.
            s.console("rh hardcore on");
            assertNull(s.join("Carol", "127.0.0.3"));
            assertTrue(log.containsAll(List.of(refusal("Bob", "127.0.0.7", IP_BANNED), refusal("Carol", "127.0.0.3", DEATH_BANNED),
                    refusal("Carol", "127.0.0.3", HARDCORE_DEATH))));
            s.console("rh hardcore off");
            // The old player objects belong to the stopped server, so the op joins again on the
            // new one.
            admin = s.joinOp("Admin");
            CraftPlayer dave = s.join("Dave", "127.0.0.4");
            dave.setHealth(0);
            s.tick(1);
            // Outside hardcore mode a death neither kicks nor bans.
            assertTrue(dave.isOnline());
        } finally {
            s.close();
        }
    }

    @Test
    void offlineAndUnknownPlayers(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer dave = s.join("Dave", "127.0.0.4");
            s.say(admin, "/rh tags custom Dave Ghosty");
            s.server.quit(dave);
            String notFound = "[RecHelp] Player not found or not online.";
            // Tag and op commands need the player online; an unknown name gets the same reply as
            // an offline one.
            assertEquals(List.of(notFound), answer(s, admin, "/rh tags random Dave"));
            assertEquals(List.of(notFound), answer(s, admin, "/rh tags custom Ghost X"));
            assertEquals(List.of(notFound), answer(s, admin, "/rh op Ghost"));
            // An unknown name has no address to ban, and this reply shows the name lower-cased.
            assertEquals(List.of("[RecHelp] Could not find IP for player ghost (never joined or not online)."),
                    answer(s, admin, "/rh ipban Ghost"));
            assertEquals(List.of("[RecHelp] Player Ghost is not death-banned."), answer(s, admin, "/rh deathban remove Ghost"));
            assertEquals(List.of("[RecHelp] No IP ban found for player Ghost."), answer(s, admin, "/rh ipban remove Ghost"));
            s.say(admin, "/rh tags reset Dave");
            // An offline player who has joined before can still be IP banned from their last known
            // address; the reply echoes the name as typed.
            assertEquals(List.of("[RecHelp] Successfully IP-banned dave (127.0.0.4)."), answer(s, admin, "/rh ipban dave"));
            s.say(admin, "/rh ipban remove Dave");
            s.say(admin, "/rh deathban Dave");
            assertNull(s.join("Dave", "127.0.0.4"));
            s.say(admin, "/rh deathban remove Dave");
            // After the tag reset sent while the player was offline, the rejoined player's list
            // name is the plain name, not the custom tag.
            assertEquals("Dave", s.join("Dave", "127.0.0.4").getPlayerListName());
        }
    }

    @Test
    void wrongArgumentsAndMissingPermission(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer bob = s.join("Bob", "127.0.0.7");
            // Bare commands that answer with several usage lines are checked by line count only.
            assertEquals(4, answer(s, admin, "/rh tags").size());
            assertEquals(List.of("[RecHelp] Usage: /rechelp tags custom <player> <name>"), answer(s, admin, "/rh tags custom Bob"));
            assertEquals(List.of("[RecHelp] Usage: /rechelp tags reset <player|all>"), answer(s, admin, "/rh tags reset"));
            assertEquals(List.of("[RecHelp] Unknown sub-command. Use random, custom, or reset."), answer(s, admin, "/rh tags paint Bob"));
            assertEquals(List.of("[RecHelp] Unknown action. Use on or off."), answer(s, admin, "/rh hardcore maybe"));
            assertEquals(List.of("[RecHelp] Usage: /rechelp hardcore <on|off>"), answer(s, admin, "/rh hardcore"));
            assertEquals(3, answer(s, admin, "/rh deathban").size());
            assertEquals(List.of("[RecHelp] Usage: /rechelp deathban remove <player>"), answer(s, admin, "/rh deathban remove"));
            assertEquals(2, answer(s, admin, "/rh op").size());
            assertEquals(List.of("[RecHelp] Usage: /rechelp ipban remove <player>"), answer(s, admin, "/rh ipban remove"));
            assertFalse(s.plugin.getAdminSystemManager().isHardcoreMode());

            String denied = "[RecHelp] You do not have permission to execute this command.";
            // Each command a plain player sends is refused with the single permission line, and
            // afterwards nothing has changed: name, op, the op still online and hardcore mode off.
            for (String command : List.of("/rh tags custom Bob Boss", "/rh hardcore on", "/rh deathban Admin", "/rh op Bob", "/rh ipban Admin")) {
                assertEquals(List.of(denied), answer(s, bob, command), command);
            }
            assertEquals("Bob", bob.getPlayerListName());
            assertFalse(bob.isOp());
            assertTrue(admin.isOnline());
            assertFalse(s.plugin.getAdminSystemManager().isHardcoreMode());
        }
    }
}
