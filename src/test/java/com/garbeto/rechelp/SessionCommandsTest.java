/*
 * Tests the recording-session commands: info, help, Tab completion, start and stop with their
 * countdown, blocked commands, natural spawn thinning, time and weather, the chat lock, player
 * visibility, and the refusal of bad arguments and missing permissions. Each test starts a
 * licensed TestServer, joins an operator and actors, and drives the server by chat lines. The
 * answer helper collects just the lines a player receives after one line of input. Plugin state is
 * read back through the plugin's managers and the world.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Monster;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3-7: info, help and Tab; the recording session; time and weather; the chat lock; player visibility. */
class SessionCommandsTest {

    /**
     * Prefix for the plugin's replies. The constants below build on it.
     */
    private static final String P = "[RecHelp] ";
    private static final String LOCKED = P + "Recording Mode is active. Chat is temporarily disabled.";
    /**
     * What a player gets for a command the test server does not know. The tests use it to show
     * that a command was let through rather than stopped by the plugin.
     */
    private static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";
    private static final String NO_PERMISSION = P + "You do not have permission to execute this command.";

    /** What the player receives from the given line. */
    private static List<String> answer(TestServer s, CraftPlayer player, String line) {
        // The message count before the line marks where the reply starts. Anything else the player
        // receives during the same line is included too.
        int from = player.getReceived().size();
        s.say(player, line);
        return TestServer.since(player, from);
    }

    /**
     * Spawns count natural entities of the given kind at x = 0, 1, ... count - 1 at height 64. It
     * returns how many of them are still in the world, so an entity removed on spawn does not
     * count. For example, 10 cows that are all kept give 10.
     */
    private static long naturalSpawns(TestServer s, String kind, int count) {
        World world = s.world();
        return java.util.stream.IntStream.range(0, count)
                .mapToObj(i -> s.server.spawnNatural(kind, new Location(world, i, 64, 0)))
                .filter(e -> world.getEntities().contains(e)).count();
    }

    @Test
    void infoHelpAndTabCompletion(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            s.join("Alice");
            assertTrue(answer(s, admin, "/rh info").contains("Version: 1.0.0"));
            List<String> help = answer(s, admin, "/rh help");
            assertTrue(help.contains("/rh start - Begin a recording countdown sequence."));
            assertTrue(help.contains("/rh effect clear <target> - Remove active potion effects."));
            // The partial "we" narrows the subcommands down to weather alone.
            assertEquals(List.of("weather"), s.server.tabComplete(admin, "/rh we"));
            assertEquals(List.of("clear", "rain", "thunder", "status"), s.server.tabComplete(admin, "/rh weather "));
            assertEquals(List.of("Alice"), s.server.tabComplete(admin, "/rh players hide Al"));
            // The effect handler takes only "clear" second; the targets come third.
            assertEquals(List.of("clear"), s.server.tabComplete(admin, "/rh effect "));
            // The prefix "a" matches both "all" and "Alice". "all" comes first.
            assertEquals(List.of("all", "Alice"), s.server.tabComplete(admin, "/rh effect clear a"));
        }
    }

    @Test
    void helpAndTabFollowPermissions(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer actor = s.join("Alice");
            // With no permissions, help shows only its header and footer, and Tab offers no
            // subcommands.
            assertEquals(List.of("=== RecHelp Help Menu ===", "========================="), answer(s, actor, "/rh help"));
            assertEquals(List.of(), s.server.tabComplete(actor, "/rh "));
            // Granting rechelp.chat adds exactly the chat line to help and to Tab, but info is
            // still refused. Each subcommand checks its own permission.
            actor.setPermission("rechelp.chat", true);
            assertEquals(List.of("=== RecHelp Help Menu ===", "/rh chat <on|off> - Toggle chat & pm lock.", "========================="),
                    answer(s, actor, "/rh help"));
            assertEquals(List.of("chat"), s.server.tabComplete(actor, "/rh "));
            assertEquals(List.of(NO_PERMISSION), answer(s, actor, "/rh info"));
        }
    }

    @Test
    void startCountsDownLocksTheWorldAndStopRestoresIt(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            CraftPlayer actor = s.join("Alice");
            World world = s.world();
            // Time 6000 and a thunderstorm are set first, so the effect of start shows: time 1000,
            // clear weather and no daylight cycle.
            world.setTime(6000);
            world.setStorm(true);
            world.setThundering(true);
            int from = actor.getReceived().size();
            s.say(admin, "/rh start");
            // These checks run before any tick, so start applies them at once, ahead of the
            // countdown.
            assertTrue(s.plugin.getChatManager().isChatLocked());
            assertFalse(world.hasStorm() || world.isThundering());
            assertFalse(world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE));
            assertEquals(1000, world.getTime());
            // 200 ticks leave room for the whole countdown to finish.
            s.tick(200);
            // Title text is cut from after the 8-character "[title] " prefix up to " | ". For
            // example, "[title] 3 | ..." gives "3". Lines whose title text starts with spaces are
            // left out.
            List<String> titles = TestServer.since(actor, from).stream().filter(l -> l.startsWith("[title] ") && !l.startsWith("[title]   "))
                    .map(l -> l.substring(8, l.indexOf(" | "))).toList();
            assertEquals(List.of("3", "2", "1", "🟢 REC MODE ACTIVE"), titles);
            assertEquals(List.of(LOCKED), answer(s, actor, "hello"));

            // Stop first reports the chat unlock and then the end of the session.
            assertEquals(List.of(P + "Global public and private chat is now ENABLED (UNLOCKED)", P + "Recording session stopped."),
                    answer(s, admin, "/rh stop"));
            assertFalse(s.plugin.getRecordingManager().isRecordingActive());
            assertTrue(world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE));
            assertEquals(List.of("<Alice> hello"), answer(s, actor, "hello"));
        }
    }

    @Test
    void stopDuringTheCountdownEndsIt(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            CraftPlayer actor = s.join("Alice");
            s.say(admin, "/rh start");
            s.tick(35);
            // The stop comes 35 ticks into the countdown. The 200 ticks after it bring the actor
            // nothing, so the remaining countdown steps do not run.
            s.say(admin, "/rh stop");
            int from = actor.getReceived().size();
            s.tick(200);
            assertEquals(List.of(), TestServer.since(actor, from));
            // The last undo step is the chat unlock of the stop, not a "Start Recording Session".
            assertEquals(List.of(P + "Global public and private chat is now DISABLED (LOCKED)", P + "Successfully undid: Toggle Chat to Unlocked"),
                    answer(s, admin, "/rh undo"));
            assertFalse(s.plugin.getRecordingManager().isRecordingActive());

            // A new start right after a stop runs one countdown, not the old one beside it.
            s.say(admin, "/rh start");
            s.tick(35);
            s.say(admin, "/rh stop");
            s.say(admin, "/rh start");
            s.tick(200);
            assertEquals(1, TestServer.since(actor, from).stream().filter(l -> l.contains("REC MODE ACTIVE")).count());
            // Stopping again leaves no session running when the server closes.
            s.say(admin, "/rh stop");
        }
    }

    @Test
    void recordingRefusesBlockedCommandsAndThinsNaturalHostileSpawns(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            // The blocked list is changed in the live config before start. "spawn" also catches
            // the namespaced form "/essentials:spawn".
            s.plugin.getConfig().set("blocked-commands", List.of("spawn"));
            CraftPlayer admin = s.joinOp("Director");
            CraftPlayer actor = s.join("Alice");
            s.say(admin, "/rh start");
            String blocked = P + "Command /spawn is blocked during recording sessions.";
            assertEquals(List.of(blocked), answer(s, actor, "/spawn"));
            assertEquals(List.of(P + "Command /essentials:spawn is blocked during recording sessions."), answer(s, actor, "/essentials:spawn"));
            // A command that is not on the list passes through and falls to the server's own
            // unknown-command reply.
            assertEquals(List.of(UNKNOWN), answer(s, actor, "/home"));
            assertEquals(List.of(NO_PERMISSION), answer(s, actor, "/rh stop"));
            // The operator is not blocked, and neither is a player with rechelp.command.bypass.
            // Both reach the server and get the unknown-command reply.
            assertEquals(List.of(UNKNOWN), answer(s, admin, "/spawn"));
            actor.setPermission("rechelp.command.bypass", true);
            assertEquals(List.of(UNKNOWN), answer(s, actor, "/spawn"));
            // The bypass is taken away again so the spawn checks below run for a plain actor.
            actor.setPermission("rechelp.command.bypass", false);

            // The default rate keeps about one natural hostile spawn in ten; other spawns all stay.
            assertTrue(naturalSpawns(s, "zombie", 60) < 30);
            assertEquals(10, naturalSpawns(s, "cow", 10));
            // A monster spawned through the world API is not a natural spawn, so it stays even
            // during recording.
            Monster byPlugin = s.world().spawn(new Location(s.world(), 0, 64, 0), Monster.class, null);
            assertTrue(s.world().getEntities().contains(byPlugin));

            s.say(admin, "/rh stop");
            // After stop, /spawn is no longer intercepted and all 10 natural zombies stay.
            assertEquals(List.of(UNKNOWN), answer(s, actor, "/spawn"));
            assertEquals(10, naturalSpawns(s, "zombie", 10));
        }
    }

    @Test
    void dayNightAndWeather(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            s.join("Alice");
            World world = s.world();
            // With the daylight cycle off, the time stays at exactly the value each command sets.
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            s.say(admin, "/rh night");
            assertEquals(13000, world.getTime());
            s.say(admin, "/rh day");
            assertEquals(1000, world.getTime());
            s.say(admin, "/rh weather rain");
            assertTrue(world.hasStorm() && !world.isThundering());
            assertEquals(List.of(P + "Current weather in world: Rain"), answer(s, admin, "/rh weather status"));
            s.say(admin, "/rh weather thunder");
            assertTrue(world.hasStorm() && world.isThundering());
            assertEquals(List.of(P + "Current weather in world: Thunderstorm"), answer(s, admin, "/rh weather status"));
            // Clear reports all worlds, but status names only the world it checks.
            assertEquals(List.of(P + "Weather set to Clear across all worlds."), answer(s, admin, "/rh weather clear"));
            assertFalse(world.hasStorm() || world.isThundering());
            assertEquals(List.of(P + "Current weather in world: Clear"), answer(s, admin, "/rh weather status"));
        }
    }

    @Test
    void chatLockCancelsChatAndPrivateMessagesButNotForBypass(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            CraftPlayer actor = s.join("Alice");
            CraftPlayer helper = s.join("Bob");
            helper.setPermission("rechelp.chat.bypass", true);
            assertEquals(List.of(P + "Global public and private chat is now DISABLED (LOCKED)"), answer(s, admin, "/rh chat off"));
            int adminFrom = admin.getReceived().size();
            assertEquals(List.of(LOCKED), answer(s, actor, "hello"));
            // Private messages by /msg and replies by /r are stopped with the same lock message as
            // public chat.
            assertEquals(List.of(LOCKED), answer(s, actor, "/msg Bob psst"));
            assertEquals(List.of(LOCKED), answer(s, actor, "/r psst"));
            // The operator receives nothing from Alice's blocked attempts, so the cancelled lines
            // are not delivered to anyone.
            assertEquals(List.of(), TestServer.since(admin, adminFrom));
            assertEquals(List.of("<Bob> cue"), answer(s, helper, "cue"));
            // With chat bypass, Bob's /msg is not intercepted. It reaches a server without a msg
            // command and gets the unknown-command reply.
            assertEquals(List.of(UNKNOWN), answer(s, helper, "/msg Alice psst"));
            // The operator's chat also goes through while the lock is on.
            assertEquals(List.of("<Director> action"), answer(s, admin, "action"));

            s.say(admin, "/rh chat on");
            assertFalse(s.plugin.getChatManager().isChatLocked());
            assertEquals(List.of("<Alice> hello"), answer(s, actor, "hello"));
            // Once unlocked, /msg is no longer intercepted and falls through as for the bypass
            // player.
            assertEquals(List.of(UNKNOWN), answer(s, actor, "/msg Bob psst"));
        }
    }

    @Test
    void playersHideAndShow(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            CraftPlayer alice = s.join("Alice");
            CraftPlayer bob = s.join("Bob");
            s.say(admin, "/rh players hideall");
            assertFalse(admin.canSee(alice) || alice.canSee(bob) || bob.canSee(admin));
            // A player who joins after hideall is hidden both ways as well.
            CraftPlayer late = s.join("Carol");
            assertFalse(late.canSee(bob) || bob.canSee(late));
            // show makes Alice visible to everyone and lets her see the others, while the rest
            // stay hidden from each other. Bob still cannot see the operator.
            assertEquals(List.of(P + "Player Alice is now visible to everyone."), answer(s, admin, "/rh players show Alice"));
            assertTrue(admin.canSee(alice) && alice.canSee(bob) && bob.canSee(alice));
            assertFalse(bob.canSee(admin));
            s.say(admin, "/rh players hide Alice");
            assertFalse(admin.canSee(alice) || bob.canSee(alice));
            // showall undoes every hide, including the late joiner's.
            s.say(admin, "/rh players showall");
            assertTrue(admin.canSee(alice) && bob.canSee(alice) && bob.canSee(admin) && late.canSee(bob));
        }
    }

    @Test
    void wrongArgumentsAndOfflineTargetsAreRefused(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            CraftPlayer alice = s.join("Alice");
            assertEquals(List.of(P + "Usage: /rechelp weather <clear|rain|thunder|status>"), answer(s, admin, "/rh weather"));
            assertEquals(List.of(P + "Unknown weather action. Use clear, rain, thunder, or status."), answer(s, admin, "/rh weather snow"));
            assertEquals(List.of(P + "Usage: /rechelp chat <on|off>"), answer(s, admin, "/rh chat"));
            assertEquals(List.of(P + "Invalid argument. Use 'on' or 'off'."), answer(s, admin, "/rh chat maybe"));
            assertEquals(List.of(P + "Usage: /rechelp players <hideall|showall|hide <player>|show <player>>"), answer(s, admin, "/rh players"));
            assertEquals(List.of(P + "Usage: /rechelp players hide <player>"), answer(s, admin, "/rh players hide"));
            assertEquals(List.of(P + "Player \"Nobody\" is offline."), answer(s, admin, "/rh players hide Nobody"));
            assertEquals(List.of(P + "Invalid players action."), answer(s, admin, "/rh players vanish"));
            // None of the bad commands above changed the chat lock, the weather or visibility.
            assertFalse(s.plugin.getChatManager().isChatLocked() || s.world().hasStorm());
            assertTrue(admin.canSee(alice));
        }
    }

    @Test
    void playersWithoutPermissionChangeNothing(@TempDir Path root) throws Exception {
        try (TestServer s = TestServer.startLicensed(root)) {
            CraftPlayer admin = s.joinOp("Director");
            CraftPlayer actor = s.join("Alice");
            s.world().setTime(6000);
            for (String line : List.of("/rh start", "/rh day", "/rh weather rain", "/rh chat off", "/rh players hideall")) {
                // The line is passed as the assertion message, so a failure shows which command
                // got through.
                assertEquals(List.of(NO_PERMISSION), answer(s, actor, line), line);
            }
            assertFalse(s.plugin.getRecordingManager().isRecordingActive() || s.plugin.getChatManager().isChatLocked());
            // The time is not reset to 1000 by the refused day command. The upper bound leaves
            // room for the daylight cycle to move it on a little.
            assertTrue(s.world().getTime() > 6000 && s.world().getTime() < 7000);
            assertFalse(s.world().hasStorm());
            assertTrue(actor.canSee(admin));
        }
    }
}
