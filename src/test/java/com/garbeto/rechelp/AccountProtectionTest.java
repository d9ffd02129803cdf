/*
 * Drives account protection through a running test server: each test joins players under chosen
 * names and addresses, then checks the stored account, the console line for a refused login, the
 * audit log or the exact reply to an /rh account command. The first test restarts the server and
 * looks the accounts up again, so what it checks there is what was written to disk and read back.
 * The helpers fetch a stored account by name and capture only the lines one command produced.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.garbeto.rechelp.models.ProtectedAccount;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 30: account protection on logins and /rh account. */
class AccountProtectionTest {

    /**
     * The tests pass both "alice" and "Alice" here for the same account, so they rely on this
     * lookup ignoring the case of the name.
     */
    private static ProtectedAccount stored(TestServer s, String name) {
        return s.plugin.getAccountProtectionManager().getStorage().getAccount(name);
    }

    /** Runs the command as the player and returns what they received for it. */
    private static String ask(TestServer s, CraftPlayer player, String command) {
        // Taking the size before the command leaves out everything received earlier, such as join
        // messages or the answer to a previous command, so the returned text is this command's
        // answer alone.
        int from = player.getReceived().size();
        s.say(player, command);
        return String.join("\n", TestServer.since(player, from));
    }

    /**
     * The first join from an address registers the name and trusts that address; a later join
     * under the same name from another address, or under the same name in other letter case, is
     * expected to be refused with the configured kick message.
     */
    @Test
    void loginsAreCheckedAndAccountsSurviveARestart(@TempDir Path root) throws Exception {
        // Not a try-with-resources block, because restart replaces s further down and a resource
        // variable cannot be reassigned.
        TestServer s = TestServer.startLicensed(root);
        List<String> console = s.consoleLines;
        // Set before any join, so every refusal below carries this exact text, which the console
        // checks match as a whole line.
        s.plugin.getConfig().set("account-protection.kick-message", "Not your name.");

        s.server.quit(s.join("Alice", "127.0.5.1"));
        assertEquals(List.of("127.0.5.1"), stored(s, "alice").getTrustedIps());
        s.server.quit(s.join("Alice", "127.0.5.1"));
        // A null from join is how this test reads a refused login; the console line then shows the
        // refusal came with the kick message.
        assertNull(s.join("Alice", "127.0.6.1"));
        assertTrue(console.contains("Alice (127.0.6.1) lost connection: Not your name."));
        // Same letters, trusted address, different case: the trusted address does not let through
        // a name that differs only in case from the registered one, and the audit log records this
        // as case impersonation.
        assertNull(s.join("alice", "127.0.5.1"));
        assertTrue(console.contains("alice (127.0.5.1) lost connection: Not your name."));
        // Still one trusted address, so neither refused login added its address.
        assertEquals(List.of("127.0.5.1"), stored(s, "alice").getTrustedIps());
        String audit = Files.readString(TestServer.dataFolder(root).resolve("account_audit.log"));
        assertTrue(audit.contains("Target: Alice | Action: AUTO-REGISTERED"));
        assertTrue(audit.contains("Target: alice | Action: REJECTED (CASE IMPERSONATION)"));

        s = s.restart();
        // After the restart the account is found with a lowercase lookup but keeps the casing of
        // the first registration.
        assertEquals("Alice", stored(s, "alice").getUsername());
        assertNull(s.join("Alice", "127.0.6.1"));
        assertNotNull(s.join("Alice", "127.0.5.1"));
        s.close();
    }

    @Test
    void accountCommandsAnswerFromStoredAccounts(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            s.server.quit(s.join("Alice", "127.0.5.1"));
            // The only completion for "acc" is "account", so no other /rh subcommand visible to
            // the op starts with those letters.
            assertEquals(List.of("account"), s.server.tabComplete(admin, "/rh acc"));
            String list = ask(s, admin, "/rh account list");
            assertTrue(list.contains("Protected Accounts (Page 1/1)"));
            // The op who joined through joinOp was registered too, so the list shows two accounts
            // on one page.
            assertTrue(list.contains("• Alice |") && list.contains("• Director |"));
            String info = ask(s, admin, "/rh account info alice");
            assertTrue(info.contains("=== Account Alice ==="));
            assertTrue(info.contains("Trusted IPs: 127.0.5.1"));

            // With rejection off Alice gets in from an untrusted address, and trust adds it.
            s.plugin.getConfig().set("account-protection.reject-untrusted-connections", false);
            CraftPlayer alice = s.join("Alice", "127.0.6.1");
            // With rejection off the login from the new address is let in but not trusted; trust
            // then appends the current address after the first one.
            assertEquals(List.of("127.0.5.1"), stored(s, "Alice").getTrustedIps());
            assertEquals("[RecHelp] Current connection of Alice is now trusted.", ask(s, admin, "/rh account trust Alice"));
            assertEquals(List.of("127.0.5.1", "127.0.6.1"), stored(s, "Alice").getTrustedIps());
            s.plugin.getConfig().set("account-protection.reject-untrusted-connections", true);
            s.server.quit(alice);
            // With rejection back on, the address added by trust now passes.
            alice = s.join("Alice", "127.0.6.1");
            assertNotNull(alice);

            assertEquals("[RecHelp] That player is currently online. They must disconnect before the account can be unregistered.",
                    ask(s, admin, "/rh account unregister Alice"));
            assertNotNull(stored(s, "Alice"));
            assertEquals("[RecHelp] Account Alice is no longer protected.", ask(s, admin, "/rh account unregister Alice --force"));
            assertNull(stored(s, "Alice"));
            // Registering takes the online player's current address, so the new account trusts
            // only the second address and not the first.
            assertEquals("[RecHelp] Account Alice is now protected.", ask(s, admin, "/rh account register Alice"));
            assertEquals(List.of("127.0.6.1"), stored(s, "Alice").getTrustedIps());
            s.server.quit(alice);
            // Once the player is offline, unregister needs no --force.
            assertEquals("[RecHelp] Account Alice is no longer protected.", ask(s, admin, "/rh account unregister Alice"));
            assertTrue(Files.readString(TestServer.dataFolder(root).resolve("accounts.yml")).contains("username: Director")
                    && !Files.readString(TestServer.dataFolder(root).resolve("accounts.yml")).contains("username: Alice"));
        }
    }

    @Test
    void accountErrorPaths(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            CraftPlayer bob = s.join("Bob", "127.0.7.1");
            // A plain player is refused even with --force, and the op's account stays stored.
            assertEquals("[RecHelp] You do not have permission to execute this command.", ask(s, bob, "/rh account unregister Director --force"));
            assertNotNull(stored(s, "Director"));
            assertEquals("[RecHelp] Usage: /rechelp account <list|info|register|unregister|trust> ...", ask(s, admin, "/rh account"));
            assertEquals("[RecHelp] Usage: /rechelp account info <user>", ask(s, admin, "/rh account info"));
            assertEquals("[RecHelp] Account \"Ghost\" is not registered.", ask(s, admin, "/rh account info Ghost"));
            assertEquals("[RecHelp] Page must be a positive integer.", ask(s, admin, "/rh account list x"));
            assertEquals("[RecHelp] Player \"Ghost\" must be online.", ask(s, admin, "/rh account register Ghost"));
            // Bob was auto-registered on joining, so a manual register is refused.
            assertEquals("[RecHelp] Username is already protected. Unregister it first.", ask(s, admin, "/rh account register Bob"));
            assertEquals("[RecHelp] Account is not registered.", ask(s, admin, "/rh account unregister Ghost"));
            assertEquals("[RecHelp] Unknown action. Use list, info, register, unregister, trust.", ask(s, admin, "/rh account reset Bob"));

            s.plugin.getConfig().set("account-protection.auto-register", false);
            s.join("Carol", "127.0.8.1");
            // With auto-register off a login creates no account, and trust then refuses the
            // unregistered name.
            assertNull(stored(s, "Carol"));
            assertEquals("[RecHelp] Username is not registered. Use register first.", ask(s, admin, "/rh account trust Carol"));

            // On an online-mode server logins are not checked and admin changes are refused.
            s.server.setOnlineMode(true);
            s.server.quit(bob);
            // In online mode a join from an address the account has never used is let in.
            assertNotNull(s.join("Bob", "127.0.9.1"));
            assertEquals("[RecHelp] Account protection is disabled in online-mode.", ask(s, admin, "/rh account register Carol"));
        }
    }
}
