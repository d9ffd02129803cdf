/*
 * Each test starts a fresh licensed server with one op and two plain players, sends /rh commands
 * and checks both the exact reply and the resulting game state: scoreboard teams, health, food,
 * game mode, potion effects, the entities in the world, positions and the undo history. Damage,
 * movement and interaction are driven through the test server, so the health and position checks
 * hold only if those calls reach the plugin's event handlers. Several tests also send bad
 * arguments, offline targets or commands from a player without permission and then check that no
 * state and no undo entry changed.
 */
package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftMobs;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8, 10-14 and 18: nametags, PvP, reset/gm/effects, clearing, freeze, god mode, undo. */
class ActorControlTest {

    /**
     * The one refusal text every command sends to a player without permission.
     */
    private static final String NO_PERMISSION = "[RecHelp] You do not have permission to execute this command.";

    @TempDir
    Path root;
    private TestServer s;
    private CraftPlayer admin;
    private CraftPlayer alice;
    private CraftPlayer bob;

    @BeforeEach
    void start() throws Exception {
        s = TestServer.startLicensed(root);
        admin = s.joinOp("Director");
        alice = s.join("Alice");
        bob = s.join("Bob");
    }

    @AfterEach
    void stop() {
        s.close();
    }

    /**
     * Reads the whole received history and returns its final line; it throws if the player
     * received nothing.
     */
    private static String last(CraftPlayer player) {
        List<String> all = TestServer.since(player, 0);
        return all.get(all.size() - 1);
    }

    /**
     * The arrow stands at the shooter with the shooter set, so damage from it comes from a
     * projectile shot by a player, the case the PvP and god mode handling treat as that player's
     * hit.
     */
    private Entity arrowShotBy(CraftPlayer shooter) {
        CraftMobs.CraftArrow arrow = new CraftMobs.CraftArrow(s.server, shooter.getLocation());
        arrow.setShooter(shooter);
        return arrow;
    }

    /**
     * Keeps the current height and pitch and changes only x, z and yaw, then moves through the
     * server so the freeze handling can rewrite the destination.
     */
    private void moveTo(CraftPlayer player, double x, double z, float yaw) {
        Location to = player.getLocation();
        to.setX(x);
        to.setZ(z);
        to.setYaw(yaw);
        s.server.move(player, to);
    }

    /**
     * Sorted so the comparison does not depend on spawn order; the three "player" entries are the
     * three joined players.
     */
    private List<String> entityKinds() {
        return s.world().getEntities().stream().map(e -> ((CraftEntity) e).getKind()).sorted().toList();
    }

    @Test
    void nametagHideShowStatusAndRehiddenOnJoin() throws Exception {
        Scoreboard board = s.server.getScoreboardManager().getMainScoreboard();
        // Putting the player on another team first lets the test check that show returns them to
        // that team rather than just taking them off the hide team.
        board.registerNewTeam("cast").addEntry("Alice");
        s.say(admin, "/rh nametag hide Alice");
        Team hideTeam = board.getEntryTeam("Alice");
        assertEquals("rh_hide_tag", hideTeam.getName());
        assertEquals(Team.OptionStatus.NEVER, hideTeam.getOption(Team.Option.NAME_TAG_VISIBILITY));
        s.say(admin, "/rh nametag status Alice");
        assertEquals("[RecHelp] Overhead nametag for Alice is currently NAME TAG HIDDEN.", last(admin));

        // Taken off the team while away, the player is put back on it on joining.
        s.server.quit(alice);
        // Dropping the entry while the player is offline mimics the team being changed while they
        // were away.
        hideTeam.removeEntry("Alice");
        alice = s.join("Alice");
        assertEquals("rh_hide_tag", board.getEntryTeam("Alice").getName());

        s.say(admin, "/rh nametag show Alice");
        assertEquals("cast", board.getEntryTeam("Alice").getName());
        s.say(admin, "/rh nametag status Alice");
        assertEquals("[RecHelp] Overhead nametag for Alice is currently NAME TAG VISIBLE.", last(admin));
    }

    @Test
    void pvpOffSparesHitsAndShotsBetweenPlayersAndOnLetsThemLand() {
        s.say(admin, "/rh pvp off");
        assertEquals("[RecHelp] PvP is now DISABLED", last(admin));
        // With PvP off both the direct hit and the arrow are cancelled, so health stays 20; the
        // zombie is not a player and lands: 20 - 3 = 17.
        s.server.damage(alice, 5, bob);
        s.server.damage(alice, 5, arrowShotBy(bob));
        assertEquals(20, alice.getHealth());
        s.server.damage(alice, 3, new CraftMobs.CraftZombie(s.server, alice.getLocation()));
        assertEquals(17, alice.getHealth());

        s.say(admin, "/rh pvp on");
        assertEquals("[RecHelp] PvP is now ENABLED", last(admin));
        // With PvP on both hits land on the 17 left: 17 - 5 - 5 = 7.
        s.server.damage(alice, 5, bob);
        s.server.damage(alice, 5, arrowShotBy(bob));
        assertEquals(7, alice.getHealth());
    }

    @Test
    void resetGameModeAndEffectClear() {
        // Max health raised to 30 so the check shows reset fills health to the attribute value,
        // not to 20.
        alice.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(30);
        alice.setHealth(4);
        alice.setFoodLevel(3);
        alice.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600, 0));
        bob.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 600, 0));

        s.say(admin, "/rh reset Alice");
        assertEquals("[RecHelp] Successfully restored health and food for 1 players.", last(admin));
        assertEquals(30, alice.getHealth());
        assertEquals(20, alice.getFoodLevel());
        assertEquals(20f, alice.getSaturation());

        s.say(admin, "/rh gm creative all");
        // "all" counts the op too, giving three players.
        assertEquals("[RecHelp] Set GameMode to CREATIVE for 3 players.", last(admin));
        for (CraftPlayer p : List.of(admin, alice, bob)) {
            assertEquals(GameMode.CREATIVE, p.getGameMode());
        }

        s.say(admin, "/rh effect clear all");
        assertEquals("[RecHelp] Cleared active potion effects for 3 players.", last(admin));
        assertTrue(alice.getActivePotionEffects().isEmpty());
        assertTrue(bob.getActivePotionEffects().isEmpty());
    }

    @Test
    void clearDropsThenClearEntitiesKeepsPlayersVillagersAndArmorStands() {
        // Seven spawns: cleardrops takes the two items; clearentities then takes the zombie, cow
        // and arrow, three in all, and leaves the armor stand, villager and players.
        for (String kind : List.of("item", "item", "zombie", "cow", "villager", "armor_stand", "arrow")) {
            s.server.spawnNatural(kind, new Location(s.world(), 3, 64, 3));
        }
        s.say(admin, "/rh cleardrops");
        assertEquals("RecHelp: Cleared 2 dropped item entities.", last(admin));
        assertEquals(List.of("armor_stand", "arrow", "cow", "player", "player", "player", "villager", "zombie"), entityKinds());

        s.say(admin, "/rh clearentities");
        assertEquals("[RecHelp] Successfully cleared 3 lag-causing entities.", last(admin));
        assertEquals(List.of("armor_stand", "player", "player", "player", "villager"), entityKinds());
        s.say(admin, "/rh cleardrops");
        assertEquals("RecHelp: No dropped items found.", last(admin));
    }

    @Test
    void frozenPlayerStaysWhereFrozenTurnsHeadAndCannotInteract() {
        moveTo(alice, 10, 10, 0);
        s.say(admin, "/rh freeze Alice");
        assertEquals("[RecHelp] You have been frozen.", last(alice));
        moveTo(alice, 20, 20, 90);
        // Position stays at the freeze point while the yaw follows the move, since the held
        // location takes the new yaw and pitch.
        assertEquals(10, alice.getLocation().getX());
        assertEquals(10, alice.getLocation().getZ());
        assertEquals(90, alice.getLocation().getYaw());
        // A false result means the interaction was cancelled; only the frozen player's own actions
        // are blocked, so another player can still interact with them.
        assertFalse(s.server.interact(alice));
        assertFalse(s.server.interactEntity(alice, bob));
        assertTrue(s.server.interactEntity(bob, alice));

        s.say(admin, "/rh unfreeze Alice");
        assertEquals("[RecHelp] You have been unfrozen.", last(alice));
        moveTo(alice, 20, 20, 90);
        assertEquals(20, alice.getLocation().getX());
        assertTrue(s.server.interact(alice));
    }

    @Test
    void godModeNeverTakesPlayerBelowOneHp() {
        s.say(admin, "/rh god Alice on");
        assertEquals("[RecHelp] Set God Mode to ON for 1 players.", last(admin));
        // God mode keeps health at least 1: 20 - 15 = 5 passes, then 30 from a player or their
        // arrow both stop at 1 and the player stays alive.
        s.server.damage(alice, 15, null);
        assertEquals(5, alice.getHealth());
        s.server.damage(alice, 30, bob);
        assertEquals(1, alice.getHealth());
        s.server.damage(alice, 30, arrowShotBy(bob));
        assertEquals(1, alice.getHealth());
        assertFalse(alice.isDead());

        s.say(admin, "/rh god all on");
        // "all" covers Bob, so 50 damage leaves him at 1; after god mode is off, 30 damage kills
        // the player left at 1 HP.
        s.server.damage(bob, 50, null);
        assertEquals(1, bob.getHealth());
        s.say(admin, "/rh god all off");
        s.server.damage(alice, 30, null);
        assertTrue(alice.isDead());
    }

    @Test
    void undoReversesTheLastRecordedActionFirst() {
        // Undo works from the newest entry: the freeze is undone first while PvP stays off, the
        // second undo turns PvP back on, and the third finds nothing left.
        s.say(admin, "/rh pvp off");
        s.say(admin, "/rh freeze Alice");
        s.say(admin, "/rh undo");
        assertEquals("[RecHelp] Successfully undid: Freeze Player Alice", last(admin));
        assertFalse(s.plugin.getFreezeManager().isFrozen(alice.getUniqueId()));
        assertFalse(s.plugin.getPvPManager().isPvpEnabled());

        s.say(admin, "/rh undo");
        assertEquals("[RecHelp] Successfully undid: Toggle PvP to Disabled", last(admin));
        assertTrue(s.plugin.getPvPManager().isPvpEnabled());
        s.say(admin, "/rh undo");
        assertEquals("[RecHelp] No recent safe actions found to undo.", last(admin));
    }

    @Test
    void wrongArgumentsAreRefusedWithTheirUsage() {
        // Each row holds a command and the exact last line expected; the command is passed as the
        // assertion message so a failing row names itself.
        String[][] cases = {
            {"/rh nametag hide", "[RecHelp] Usage: /rechelp nametag <hide|show> <player|all> OR /rechelp nametag status <player>"},
            {"/rh nametag blur Alice", "[RecHelp] Invalid nametag action. Use hide, show, or status."},
            {"/rh pvp", "[RecHelp] Usage: /rechelp pvp <on|off>"},
            {"/rh pvp maybe", "[RecHelp] Invalid PvP value. Use 'on' or 'off'."},
            {"/rh reset", "[RecHelp] Usage: /rechelp reset <player|all|group:name>"},
            {"/rh gm creative", "[RecHelp] Usage: /rechelp gm <survival|creative|adventure|spectator> <player|all|group:name>"},
            {"/rh gm flying Alice", "[RecHelp] Invalid gamemode: flying"},
            {"/rh effect Alice all", "[RecHelp] Usage: /rechelp effect clear <player|all|group:name>"},
            {"/rh freeze", "[RecHelp] Usage: /rechelp freeze <player|all|group:name>"},
            {"/rh god Alice", "[RecHelp] Usage: /rechelp god <player|all|group:name> <on|off>"},
            {"/rh god Alice maybe", "[RecHelp] Invalid toggle state. Use 'on' or 'off'."},
        };
        for (String[] c : cases) {
            s.say(admin, c[0]);
            assertEquals(c[1], last(admin), c[0]);
        }
        // None of the bad commands changed state or added an undo entry.
        assertTrue(s.plugin.getPvPManager().isPvpEnabled());
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertFalse(s.plugin.getGodModeManager().isGodModeActive(alice));
        assertEquals(0, s.plugin.getUndoManager().getHistorySize());
    }

    @Test
    void offlineTargetsAreReportedAndChangeNothing() {
        // Nametag commands report the offline name directly; the others answer with the shared
        // no-match text, also for a group with no online members.
        for (String c : List.of("/rh nametag hide Ghost", "/rh nametag show Ghost", "/rh nametag status Ghost")) {
            s.say(admin, c);
            assertEquals("[RecHelp] Player \"Ghost\" is offline.", last(admin), c);
        }
        for (String c : List.of("/rh reset Ghost", "/rh gm creative Ghost", "/rh effect clear Ghost", "/rh freeze Ghost",
                "/rh unfreeze group:nobody", "/rh god Ghost on")) {
            s.say(admin, c);
            assertTrue(last(admin).startsWith("[RecHelp] No online players matched target: \""), c);
        }
        assertEquals(0, s.plugin.getUndoManager().getHistorySize());
    }

    @Test
    void playersWithoutPermissionAreRefusedAndChangeNothing() {
        moveTo(alice, 10, 10, 0);
        for (String c : List.of("/rh nametag hide Alice", "/rh pvp off", "/rh reset Alice", "/rh gm creative Alice",
                "/rh effect clear Alice", "/rh cleardrops", "/rh clearentities", "/rh freeze Alice", "/rh god Bob on", "/rh undo")) {
            s.say(bob, c);
            assertEquals(NO_PERMISSION, last(bob), c);
        }
        assertTrue(s.plugin.getPvPManager().isPvpEnabled());
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertFalse(s.plugin.getNameTagManager().isNametagHidden(alice.getUniqueId()));
        assertFalse(s.plugin.getFreezeManager().isFrozen(alice.getUniqueId()));
        assertFalse(s.plugin.getGodModeManager().isGodModeActive(bob));
    }

    @Test
    void repeatedAndAllTargetsAreCountedOnce() throws Exception {
        // The second hide of the same player reports it as already hidden; hide all then counts
        // only the two players not yet hidden.
        s.say(admin, "/rh nametag hide Alice");
        s.say(admin, "/rh nametag hide Alice");
        assertEquals("[RecHelp] Nametag for Alice is already hidden.", last(admin));
        s.say(admin, "/rh nametag hide all");
        assertEquals("[RecHelp] Hidden overhead nametags for 2 players.", last(admin));
        // A player who is offline when all tags are shown gets the tag back on rejoining.
        s.server.quit(bob);
        // Show all counts three, the offline player included, yet on rejoining that player has no
        // team and show reports the tag as not hidden.
        s.say(admin, "/rh nametag show all");
        assertEquals("[RecHelp] Restored overhead nametags for 3 players.", last(admin));
        bob = s.join("Bob");
        assertEquals(null, s.server.getScoreboardManager().getMainScoreboard().getEntryTeam("Bob"));
        s.say(admin, "/rh nametag show Bob");
        assertEquals("[RecHelp] Nametag for Bob is not currently hidden by RecHelp.", last(admin));

        // Setting PvP to the state it already has says nothing and records no undo step (the
        // offline player's show records none either).
        int before = admin.getReceived().size();
        s.say(admin, "/rh pvp on");
        assertEquals(before, admin.getReceived().size());
        // The five entries fit one per changed online player: one for the first hide, two for hide
        // all and two for show all; the repeated hide, the show of an untouched player and the
        // unchanged PvP add none.
        assertEquals(5, s.plugin.getUndoManager().getHistorySize());
    }
}
