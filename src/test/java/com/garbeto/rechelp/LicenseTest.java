/*
 * Tests the licence gate: without a valid activation record every /rh subcommand except license
 * replies with the unlicensed notice. A record bound to this server's id is reported by status and
 * info. A record bound to another host is rejected at start. start leaves the server unlicensed,
 * while startLicensed sets it up with a valid record.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: the licence. */
class LicenseTest {

    /**
     * The exact notice each blocked subcommand sends.
     */
    private static final String UNLICENSED = "RecHelp is currently unlicensed. Please activate a valid license using /rh license activate <key>.";

    @Test
    void unlicensedServerRefusesWrongKeysAndEveryOtherSubcommand(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.start(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            int from = admin.getReceived().size();
            // A bad key gets its own reply and does not count as activation.
            s.say(admin, "/rh license activate wrong-key");
            s.say(admin, "/rh day");
            s.say(admin, "/rh");
            assertEquals(List.of("[RecHelp] Invalid license key. Please check your spelling.", UNLICENSED, UNLICENSED),
                    TestServer.since(admin, from));
            assertFalse(s.plugin.getLicenseManager().isLicensed());
            // Tab completion offers only license while unlicensed.
            assertEquals(List.of("license"), s.server.tabComplete(admin, "/rh "));
        }
    }

    @Test
    void activationRecordForThisServerIsAcceptedAndShown(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            s.say(admin, "/rh license status");
            s.say(admin, "/rh license info");
            String serverId = s.plugin.getLicenseManager().getServerId();
            String answers = TestServer.received(admin);
            assertTrue(answers.contains("Licensed: YES"));
            // Info and status both print the id this server reports, which shows the record is
            // bound to it.
            assertTrue(answers.contains("Bound Server: " + serverId));
            assertTrue(answers.contains("Server ID: " + serverId));
        }
    }

    @Test
    void recordBoundToAnotherServerIsRefusedAtStart(@TempDir Path root) throws Exception {
        // The record is written before start, so the check runs while the plugin loads.
        TestServer.seedLicense(root, "another-host");
        try (TestServer s = TestServer.start(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            s.say(admin, "/rh day");
            assertFalse(s.plugin.getLicenseManager().isLicensed());
            assertTrue(TestServer.received(admin).endsWith(UNLICENSED));
        }
    }
}
