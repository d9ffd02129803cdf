/*
 * Checks /rh creator, which an op uses to give another player god mode and mute chosen message
 * kinds for that player alone. It also checks that the setting survives a rejoin and that bad
 * targets and arguments get the expected replies. Each test starts a licensed TestServer in a
 * temporary folder and drives it only through chat commands, damage, death and join events. It
 * then compares the lines each player has received since a recorded offset.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameRule;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 24: creator mode, /rh creator. */
class CreatorModeTest {

    // Bob chats, a broadcast goes out, Bob dies and respawns, Dave joins: what reached the creator.
    private static List<String> creatorHears(TestServer s, CraftPlayer creator, CraftPlayer bob) throws Exception {
        // Recording the size first lets since return only the lines this sequence produced,
        // however many the creator saw before.
        int from = creator.getReceived().size();
        s.say(bob, "hi");
        s.server.broadcastMessage("news");
        // Health 0 kills Bob, which produces the death message, and the respawn returns him to a
        // live state for the next call of this helper.
        bob.setHealth(0);
        s.server.respawn(bob);
        // Joining and quitting Dave at once yields both the join line and the leave line, so both
        // filters are exercised by a single call.
        s.server.quit(s.join("Dave", "127.0.0.4"));
        return TestServer.since(creator, from);
    }

    @Test
    void creatorGetsGodModeAndOnlyTheMessagesTurnedOn(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer cre = s.join("Cre", "127.0.0.2");
            CraftPlayer bob = s.join("Bob", "127.0.0.3");
            s.say(admin, "/rh creator Cre on");
            assertTrue(TestServer.received(admin).endsWith("[RecHelp] Creator Mode ENABLED for Cre."));
            s.server.damage(cre, 30, null);
            // Thirty damage is more than the 20 starting health, yet the creator stays at exactly
            // 1.0 instead of dying.
            assertEquals(1.0, cre.getHealth());
            // Turning creator mode on switches this world game rule off.
            assertFalse(s.world().getGameRuleValue(GameRule.ANNOUNCE_ADVANCEMENTS));
            // With every message kind off, none of the five events reaches the creator.
            assertEquals(List.of(), creatorHears(s, cre, bob));
            // The admin still sees Bob's chat, so the filter applies only to the creator and does
            // not silence the server.
            assertTrue(TestServer.received(admin).contains("<Bob> hi"));

            // Each setting name is passed before the player name, which is the reverse of the
            // plain on/off form.
            for (String setting : List.of("chat", "broadcast", "deathmsg", "joinmsg", "advancement")) {
                s.say(admin, "/rh creator " + setting + " Cre on");
            }
            // Switching the advancement setting on turns the world game rule back on.
            assertTrue(s.world().getGameRuleValue(GameRule.ANNOUNCE_ADVANCEMENTS));
            // The order matches the order the helper fires the events: chat, broadcast, death,
            // join, leave.
            assertEquals(List.of("<Bob> hi", "news", "Bob died", "Dave joined the game", "Dave left the game"), creatorHears(s, cre, bob));
            s.say(admin, "/rh creator chat Cre off");
            // Turning chat off again removes only the chat line; the other settings stay on.
            assertFalse(creatorHears(s, cre, bob).contains("<Bob> hi"));

            s.say(admin, "/rh creator Cre off");
            s.server.damage(cre, 30, null);
            assertTrue(cre.isDead());
            // Turning the mode off removes the player's saved section, which is stored under the
            // lower-case name.
            assertNull(s.plugin.getConfig().get("creators.cre"));
        }
    }

    @Test
    void creatorModeReturnsOnRejoinAndCommandsCheckTargetsAndArguments(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer cre = s.join("Cre", "127.0.0.2");
            CraftPlayer bob = s.join("Bob", "127.0.0.3");
            s.say(admin, "/rh creator Cre on");
            // The quit and a fresh join with the same name test that god mode is applied again on
            // rejoin.
            s.server.quit(cre);
            cre = s.join("Cre", "127.0.0.2");
            s.server.damage(cre, 30, null);
            assertEquals(1.0, cre.getHealth());

            // Only the admin's replies from here on are compared, so earlier confirmations are
            // excluded.
            int from = admin.getReceived().size();
            s.say(admin, "/rh creator chat Bob on");
            s.say(admin, "/rh creator Nobody on");
            s.say(admin, "/rh creator Bob maybe");
            s.say(admin, "/rh creator chat Cre loud");
            s.say(admin, "/rh creator list");
            // Bob is not an op; his refusal goes to Bob, so it appears neither in the admin's list
            // nor in Bob's own state.
            s.say(bob, "/rh creator Bob on");
            // The console form lacks a player name; its reply goes to the console, so it adds
            // nothing to the admin's lines.
            s.console("rh creator chat on");
            // One line per admin command: a target not in creator mode, an offline name, two bad
            // states ("maybe" and "loud"), then the three-line list, where the player shows under
            // the lower-case key with every message setting OFF.
            assertEquals(List.of("[RecHelp] Player Bob is not in Creator Mode.",
                    "[RecHelp] Player \"Nobody\" is offline.",
                    "[RecHelp] Invalid state. Use 'on' or 'off'.",
                    "[RecHelp] Invalid state. Use 'on' or 'off'.",
                    "=== Creators in Creator Mode ===",
                    "• cre - Creator Mode: Enabled, Chat: OFF, DeathMsg: OFF, JoinMsg: OFF, Advancement: OFF, Broadcast: OFF, God Mode: ENABLED (Online)",
                    "=============================="), TestServer.since(admin, from));
            assertTrue(TestServer.received(bob).endsWith("[RecHelp] You do not have permission to execute this command."));
            assertFalse(s.plugin.getCreatorModeManager().isCreatorModeActive(bob));
            // "loud" was rejected, so the stored chat flag is still false.
            assertFalse(s.plugin.getConfig().getBoolean("creators.cre.chat"));
        }
    }
}
