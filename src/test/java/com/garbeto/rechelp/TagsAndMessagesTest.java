/*
 * Exercises /rh tags, /rh nametag and /rh creator through TestServer. A tag replaces the player's
 * name in the tab list, display name, chat and join, quit and death lines, and rides him as a
 * TextDisplay. The tag survives quitting, respawn, a /rh pos teleport and a restart, and reset
 * removes it without undoing a nametag hide. A creator gets no join, death, quit or broadcast
 * lines until joinmsg, deathmsg and broadcast are turned on for him.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.TextDisplay;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 25: tags; job 32: join, quit, death and broadcast messages. */
class TagsAndMessagesTest {

    // The text of the one display riding the player, or null when nothing rides them.
    private static String riding(CraftPlayer p) {
        // Gives a text only when exactly one passenger rides and it is a TextDisplay; two
        // passengers or another kind of entity give null, as none does.
        return p.getPassengers().size() == 1 && p.getPassengers().get(0) instanceof TextDisplay d ? d.getText() : null;
    }

    /**
     * Every TextDisplay in the world, riding or not, so a display left behind is caught.
     */
    private static List<TextDisplay> displays(TestServer s) {
        return s.world().getEntitiesByClass(TextDisplay.class).stream().toList();
    }

    /**
     * Uses try/finally instead of try-with-resources because s is reassigned: restart closes the
     * old server and returns a new one, and finally must close the last.
     */
    @Test
    void tagShowsEverywhereAndIsKeptOnJoinRespawnTeleportAndRestart(@TempDir Path root) throws Exception {
        TestServer s = TestServer.startLicensed(root);
        try {
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer bob = s.join("Bob", "127.0.0.7");
            CraftPlayer carol = s.join("Carol", "127.0.0.3");
            s.say(admin, "/rh tags custom Bob ShadowFox");
            assertEquals("ShadowFox", bob.getPlayerListName());
            assertEquals("ShadowFox", bob.getDisplayName());
            // Carol's tab list shows the tag for Bob and the real names for the others.
            assertEquals(Set.of("Admin", "ShadowFox", "Carol"), Set.copyOf(carol.getTabList()));
            assertEquals("ShadowFox", riding(bob));
            // Bob himself cannot see the display riding him.
            assertFalse(bob.canSee(bob.getPassengers().get(0)));
            // The scoreboard entry is still Bob's real name, placed in the rh_tag_hide team.
            assertEquals("rh_tag_hide", s.server.getScoreboardManager().getMainScoreboard().getEntryTeam("Bob").getName());

            // Marks where Carol's lines start, so the four event lines can be read after.
            int from = carol.getReceived().size();
            s.server.quit(bob);
            // Quitting removes the display rather than leaving it in the world.
            assertTrue(displays(s).isEmpty());
            // Rejoining under the same name and address brings the tag back.
            bob = s.join("Bob", "127.0.0.7");
            assertEquals("ShadowFox", riding(bob));
            bob.setHealth(0);
            s.server.respawn(bob);
            s.tick(1);
            // One tick after the respawn the tag rides again.
            assertEquals("ShadowFox", riding(bob));
            // The riding display must not stop a plug-in teleport.
            s.server.move(admin, new Location(s.world(), 30, 70, 30));
            // The admin stands at X 30, saves that spot and sends Bob there.
            s.say(admin, "/rh pos save spot");
            s.say(admin, "/rh pos tp spot Bob");
            s.tick(2);
            assertEquals(30, bob.getLocation().getX());
            // Exactly one display exists and it moved with Bob, so the teleport neither left a
            // copy behind nor lost it.
            assertEquals(1, displays(s).size());
            assertEquals(30, displays(s).get(0).getLocation().getX());
            assertEquals("ShadowFox", riding(bob));
            s.say(bob, "hi");
            // Carol saw each event under the tag, in order: quit, rejoin, death and chat.
            assertEquals(List.of("ShadowFox left the game", "ShadowFox joined the game", "ShadowFox died", "<ShadowFox> hi"),
                    TestServer.since(carol, from));

            // The new server starts on the same folder, so the tag must come back from what was
            // saved.
            s = s.restart();
            // Bob joins first, before any command is given, so the tag returns on join alone.
            bob = s.join("Bob", "127.0.0.7");
            assertEquals("ShadowFox", riding(bob));
            admin = s.joinOp("Admin");
            carol = s.join("Carol", "127.0.0.3");
            s.say(admin, "/rh tags random Carol");
            // The random tag cannot be known in advance, so only that it differs and that the
            // display matches it are checked.
            assertNotEquals("Carol", carol.getPlayerListName());
            assertEquals(carol.getPlayerListName(), riding(carol));
            s.say(admin, "/rh tags reset Bob");
            assertEquals("Bob", bob.getPlayerListName());
            // Reset leaves nothing riding Bob.
            assertEquals(null, riding(bob));
            s.say(admin, "/rh tags reset all");
            assertEquals(Set.of("Bob", "Admin", "Carol"), Set.copyOf(admin.getTabList()));
            // After reset all no display is left anywhere in the world.
            assertTrue(displays(s).isEmpty());
        } finally {
            // Closes whichever server is current, the one from restart if it got that far.
            s.close();
        }
    }

    @Test
    void tagResetLeavesTheNametagAsRecHelpHeldIt(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer bob = s.join("Bob", "127.0.0.7");
            Scoreboard board = s.server.getScoreboardManager().getMainScoreboard();
            // Hidden, tagged, untagged: still hidden; shown: visible.
            s.say(admin, "/rh nametag hide Bob");
            s.say(admin, "/rh tags custom Bob Actor1");
            s.say(admin, "/rh tags reset Bob");
            // Bob is back in rh_hide_tag, the hide team, not rh_tag_hide, the tag team, so the
            // reset kept him hidden.
            assertEquals("rh_hide_tag", board.getEntryTeam("Bob").getName());
            s.say(admin, "/rh nametag show Bob");
            // Showing takes Bob out of every team.
            assertNull(board.getEntryTeam("Bob"));
            // Tagged, hidden, untagged, shown: visible.
            s.say(admin, "/rh tags custom Bob Actor1");
            s.say(admin, "/rh nametag hide Bob");
            s.say(admin, "/rh tags reset Bob");
            s.say(admin, "/rh nametag show Bob");
            // Hiding while tagged and then resetting still lets show make him visible.
            assertNull(board.getEntryTeam("Bob"));
            // Untagged while offline: visible on the next join.
            s.say(admin, "/rh tags custom Bob Actor1");
            s.server.quit(bob);
            // Reset while Bob is offline; his team must be right when he next joins.
            s.say(admin, "/rh tags reset Bob");
            s.join("Bob", "127.0.0.7");
            assertNull(board.getEntryTeam("Bob"));
        }
    }

    @Test
    void creatorsGetOnlyTheMessagesTheyTurnedOn(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Admin");
            CraftPlayer cam = s.join("Cam", "127.0.0.7");
            CraftPlayer bob = s.join("Bob", "127.0.0.3");
            s.say(admin, "/rh creator Cam on");
            // Round 0 runs with every message kind off; the three switches at the end of the loop
            // turn them on for round 1.
            for (int round = 0; round < 2; round++) {
                int camFrom = cam.getReceived().size();
                int bobFrom = bob.getReceived().size();
                // Dave joins, dies, a broadcast goes out and Dave quits: four lines each round,
                // under the same name both times.
                CraftPlayer dave = s.join("Dave", "127.0.0.4");
                dave.setHealth(0);
                s.server.respawn(dave);
                s.server.broadcastMessage("Take " + round);
                s.server.quit(dave);
                List<String> all = List.of("Dave joined the game", "Dave died", "Take " + round, "Dave left the game");
                // Bob is not a creator, so he gets all four in both rounds.
                assertEquals(all, TestServer.since(bob, bobFrom));
                // Cam gets none in round 0 and all four in round 1; no switch for quit lines is
                // turned on, yet he gets one.
                assertEquals(round == 0 ? List.of() : all, TestServer.since(cam, camFrom));
                s.say(admin, "/rh creator joinmsg Cam on");
                s.say(admin, "/rh creator deathmsg Cam on");
                s.say(admin, "/rh creator broadcast Cam on");
            }
        }
    }
}
