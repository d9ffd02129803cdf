/*
 * Gives players a pseudonym (a "tag") that replaces their name in the tab list, display name,
 * chat, and join, quit and death messages. It also shows the tag in a floating TextDisplay riding
 * on the player, while a scoreboard team hides the vanilla nametag. Assignments live in
 * activeTags, which is loaded from tags.yml at construction and written back by saveTags after
 * every change. Assign and reset methods change the map, save it, then call applyTag to build the
 * visuals or removeTag to undo them. Event handlers rebuild the display after respawn, teleport
 * and world change, remove it on quit and death, and rewrite messages. They read the concurrent
 * map without taking the instance lock that the other public methods use.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;

public class TagManager implements Listener {

    private final RecHelp plugin;
    /**
     * Fixed at tags.yml inside the plugin's data folder.
     */
    private final File tagsFile;
    /**
     * Stays null if loadTags cannot create the file, and saveTags starts a fresh YamlConfiguration
     * in that case.
     */
    private FileConfiguration tagsConfig;
    
    // Persistent mapping between UUID and Tag name; concurrent because async chat reads it
    private final Map<UUID, String> activeTags = new ConcurrentHashMap<>();
    
    // Cache of active floating TextDisplays
    private final Map<UUID, TextDisplay> activeDisplays = new HashMap<>();
    
    // Team name used to hide the default name under players
    static final String HIDE_TEAM_NAME = "rh_tag_hide";

    // =========================================
    // ===== RANDOM TAG NAME POOLS =============
    // =========================================
    
    private static final List<String> pvp_names = Arrays.asList(
        "BloodAssassin", "BloodBlade", "BloodChampion", "BloodDestroyer", "BloodExecutioner", "BloodFighter", "BloodGladiator", 
        "BloodGuardian", "BloodHunter", "BloodKnight", "BloodPaladin", "BloodPunisher", "BloodRanger", "BloodReaper", "BloodSentinel", 
        "BloodSlayer", "BloodStalker", "BloodVanguard", "BloodWarlord", "BloodWarrior", "DarkAssassin", "DarkBlade", "DarkChampion", 
        "DarkDestroyer", "DarkExecutioner", "DarkFighter", "DarkGladiator", "DarkGuardian", "DarkHunter", "DarkKnight", "DarkPaladin", 
        "DarkPunisher", "DarkRanger", "DarkReaper", "DarkSentinel", "DarkSlayer", "DarkStalker", "DarkVanguard", "DarkWarlord", 
        "DarkWarrior", "DeathAssassin", "DeathBlade", "DeathChampion", "DeathDestroyer", "DeathExecutioner", "DeathFighter", 
        "DeathGladiator", "DeathGuardian", "DeathHunter", "DeathKnight", "DeathPaladin", "DeathPunisher", "DeathRanger", 
        "DeathReaper", "DeathSentinel", "DeathSlayer", "DeathStalker", "DeathVanguard", "DeathWarlord", "DeathWarrior", 
        "ShadowAssassin", "ShadowBlade", "ShadowChampion", "ShadowDestroyer", "ShadowExecutioner", "ShadowFighter", 
        "ShadowGladiator", "ShadowGuardian", "ShadowHunter", "ShadowKnight", "ShadowPaladin", "ShadowPunisher", "ShadowRanger", 
        "ShadowReaper", "ShadowSentinel", "ShadowSlayer", "ShadowStalker", "ShadowVanguard", "ShadowWarlord", "ShadowWarrior", 
        "VoidAssassin", "VoidBlade", "VoidChampion", "VoidDestroyer", "VoidExecutioner", "VoidFighter", "VoidGladiator", 
        "VoidGuardian", "VoidHunter", "VoidKnight", "VoidPaladin", "VoidPunisher", "VoidRanger", "VoidReaper", "VoidSentinel", 
        "VoidSlayer", "VoidStalker", "VoidVanguard", "VoidWarlord", "VoidWarrior"
    );

    /**
     * Each pool holds 100 names, five prefixes times twenty suffixes. The prefixes differ between
     * pools, so the four pools give 400 distinct names.
     */
    private static final List<String> creator_names = Arrays.asList(
        "ClipArtist", "ClipBoss", "ClipChamps", "ClipCreator", "ClipDirector", "ClipEditor", "ClipExpert", "ClipGeek", 
        "ClipGenius", "ClipGuru", "ClipHost", "ClipKing", "ClipMaker", "ClipMaster", "ClipNerd", "ClipNinja", "ClipProducer", 
        "ClipQueen", "ClipStar", "ClipWizard", "ContentArtist", "ContentBoss", "ContentChamps", "ContentCreator", "ContentDirector", 
        "ContentEditor", "ContentExpert", "ContentGeek", "ContentGenius", "ContentGuru", "ContentHost", "ContentKing", "ContentMaker", 
        "ContentMaster", "ContentNerd", "ContentNinja", "ContentProducer", "ContentQueen", "ContentStar", "ContentWizard", 
        "PixelArtist", "PixelBoss", "PixelChamps", "PixelCreator", "PixelDirector", "PixelEditor", "PixelExpert", "PixelGeek", 
        "PixelGenius", "PixelGuru", "PixelHost", "PixelKing", "PixelMaker", "PixelMaster", "PixelNerd", "PixelNinja", "PixelProducer", 
        "PixelQueen", "PixelStar", "PixelWizard", "StreamArtist", "StreamBoss", "StreamChamps", "StreamCreator", "StreamDirector", 
        "StreamEditor", "StreamExpert", "StreamGeek", "StreamGenius", "StreamGuru", "StreamHost", "StreamKing", "StreamMaker", 
        "StreamMaster", "StreamNerd", "StreamNinja", "StreamProducer", "StreamQueen", "StreamStar", "StreamWizard", 
        "VideoArtist", "VideoBoss", "VideoChamps", "VideoCreator", "VideoDirector", "VideoEditor", "VideoExpert", "VideoGeek", 
        "VideoGenius", "VideoGuru", "VideoHost", "VideoKing", "VideoMaker", "VideoMaster", "VideoNerd", "VideoNinja", 
        "VideoProducer", "VideoQueen", "VideoStar", "VideoWizard"
    );

    /**
     * Same five-by-twenty layout as the other pools.
     */
    private static final List<String> fantasy_names = Arrays.asList(
        "AncientBard", "AncientBeast", "AncientBorn", "AncientCleric", "AncientDruid", "AncientGuardian", "AncientKnight", 
        "AncientLord", "AncientMage", "AncientMonk", "AncientOracle", "AncientPaladin", "AncientPriest", "AncientRogue", 
        "AncientSage", "AncientSeer", "AncientSlayer", "AncientSpirit", "AncientThief", "AncientWarlock", "DragonBard", 
        "DragonBeast", "DragonBorn", "DragonCleric", "DragonDruid", "DragonGuardian", "DragonKnight", "DragonLord", 
        "DragonMage", "DragonMonk", "DragonOracle", "DragonPaladin", "DragonPriest", "DragonRogue", "DragonSage", 
        "DragonSeer", "DragonSlayer", "DragonSpirit", "DragonThief", "DragonWarlock", "DwarvenBard", "DwarvenBeast", 
        "DwarvenBorn", "DwarvenCleric", "DwarvenDruid", "DwarvenGuardian", "DwarvenKnight", "DwarvenLord", "DwarvenMage", 
        "DwarvenMonk", "DwarvenOracle", "DwarvenPaladin", "DwarvenPriest", "DwarvenRogue", "DwarvenSage", "DwarvenSeer", 
        "DwarvenSlayer", "DwarvenSpirit", "DwarvenThief", "DwarvenWarlock", "ElvenBard", "ElvenBeast", "ElvenBorn", 
        "ElvenCleric", "ElvenDruid", "ElvenGuardian", "ElvenKnight", "ElvenLord", "ElvenMage", "ElvenMonk", "ElvenOracle", 
        "ElvenPaladin", "ElvenPriest", "ElvenRogue", "ElvenSage", "ElvenSeer", "ElvenSlayer", "ElvenSpirit", "ElvenThief", 
        "ElvenWarlock", "FrostBard", "FrostBeast", "FrostBorn", "FrostCleric", "FrostDruid", "FrostGuardian", "FrostKnight", 
        "FrostLord", "FrostMage", "FrostMonk", "FrostOracle", "FrostPaladin", "FrostPriest", "FrostRogue", "FrostSage", 
        "FrostSeer", "FrostSlayer", "FrostSpirit", "FrostThief", "FrostWarlock"
    );

    /**
     * Same five-by-twenty layout as the other pools.
     */
    private static final List<String> funny_names = Arrays.asList(
        "ButterAlien", "ButterBeast", "ButterBoss", "ButterChampion", "ButterCreature", "ButterCyborg", "ButterGenius", 
        "ButterGhost", "ButterGod", "ButterHero", "ButterKing", "ButterLord", "ButterMachine", "ButterMaster", "ButterMonster", 
        "ButterNoob", "ButterPro", "ButterRobot", "ButterVillain", "ButterZombie", "ChickenAlien", "ChickenBeast", "ChickenBoss", 
        "ChickenChampion", "ChickenCreature", "ChickenCyborg", "ChickenGenius", "ChickenGhost", "ChickenGod", "ChickenHero", 
        "ChickenKing", "ChickenLord", "ChickenMachine", "ChickenMaster", "ChickenMonster", "ChickenNoob", "ChickenPro", 
        "ChickenRobot", "ChickenVillain", "ChickenZombie", "LagAlien", "LagBeast", "LagBoss", "LagChampion", "LagCreature", 
        "LagCyborg", "LagGenius", "LagGhost", "LagGod", "LagHero", "LagKing", "LagLord", "LagMachine", "LagMaster", "LagMonster", 
        "LagNoob", "LagPro", "LagRobot", "LagVillain", "LagZombie", "NoobAlien", "NoobBeast", "NoobBoss", "NoobChampion", 
        "NoobCreature", "NoobCyborg", "NoobGenius", "NoobGhost", "NoobGod", "NoobHero", "NoobKing", "NoobLord", "NoobMachine", 
        "NoobMaster", "NoobMonster", "NoobNoob", "NoobPro", "NoobRobot", "NoobVillain", "NoobZombie", "PotatoAlien", "PotatoBeast", 
        "PotatoBoss", "PotatoChampion", "PotatoCreature", "PotatoCyborg", "PotatoGenius", "PotatoGhost", "PotatoGod", "PotatoHero", 
        "PotatoKing", "PotatoLord", "PotatoMachine", "PotatoMaster", "PotatoMonster", "PotatoNoob", "PotatoPro", "PotatoRobot", 
        "PotatoVillain", "PotatoZombie"
    );

    /**
     * Stale marked displays are removed before tags are loaded. At this point activeDisplays is
     * empty, so no display still in use can be removed by the sweep.
     */
    public TagManager(RecHelp plugin) {
        this.plugin = plugin;
        this.tagsFile = new File(plugin.getDataFolder(), "tags.yml");
        // TextDisplays saved with the world from an earlier run would otherwise float as orphans
        // next to the fresh ones applyTag spawns.
        cleanupPersistentEntities();
        loadTags();
    }

    /**
     * Uses the same "tag_nametag" key that applyTag writes, so it finds every display this class
     * spawned in the worlds returned by Bukkit.getWorlds().
     */
    private void cleanupPersistentEntities() {
        NamespacedKey key = new NamespacedKey(plugin, "tag_nametag");
        for (World world : Bukkit.getWorlds()) {
            for (TextDisplay display : world.getEntitiesByClass(TextDisplay.class)) {
                // Only checks that the key is present, not which UUID is stored, so every tag
                // display is removed whoever owns it.
                if (display.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
                    display.remove();
                }
            }
        }
    }

    /**
     * Clears the map first so a reload replaces assignments rather than merging them. If the file
     * is missing and cannot be created, it returns with an empty map and leaves tagsConfig as it
     * was.
     */
    public synchronized void loadTags() {
        activeTags.clear();
        if (!tagsFile.exists()) {
            // createNewFile fails when the parent folder does not exist, so the data folder is
            // created first.
            plugin.getDataFolder().mkdirs();
            try {
                tagsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create tags.yml: " + e.getMessage());
                return;
            }
        }
        
        tagsConfig = YamlConfiguration.loadConfiguration(tagsFile);
        // Only direct children of "assignments" are read, because getKeys(false) is not recursive.
        if (tagsConfig.contains("assignments")) {
            for (String key : tagsConfig.getConfigurationSection("assignments").getKeys(false)) {
                try {
                    // A key that is not a valid UUID throws IllegalArgumentException and is
                    // silently skipped.
                    UUID uuid = UUID.fromString(key);
                    String tag = tagsConfig.getString("assignments." + key);
                    activeTags.put(uuid, tag);
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    /**
     * Rebuilds the "assignments" section from the map each time. For example, the map
     * {uuid→"DarkKnight"} becomes "assignments.<uuid>: DarkKnight". A save error is only logged,
     * so the file can lag behind the map.
     */
    public synchronized void saveTags() {
        if (tagsConfig == null) {
            tagsConfig = new YamlConfiguration();
        }
        // Clearing the section first makes removed players disappear from the file instead of
        // keeping their old entries.
        tagsConfig.set("assignments", null);
        for (Map.Entry<UUID, String> entry : activeTags.entrySet()) {
            tagsConfig.set("assignments." + entry.getKey().toString(), entry.getValue());
        }
        try {
            tagsConfig.save(tagsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save tags.yml: " + e.getMessage());
        }
    }

    public synchronized String getTag(UUID uuid) {
        return activeTags.get(uuid);
    }

    public synchronized boolean hasTag(UUID uuid) {
        return activeTags.containsKey(uuid);
    }

    /**
     * Returns a copy, so callers can iterate it while the map changes.
     */
    public synchronized Set<String> getUsedTags() {
        return new HashSet<>(activeTags.values());
    }

    /**
     * Registers the team lazily on the main scoreboard. NAME_TAG_VISIBILITY is only set when the
     * team is created, so a team that already has this name keeps its existing options.
     */
    private Team getOrCreateHideTeam() {
        Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        Team team = sb.getTeam(HIDE_TEAM_NAME);
        if (team == null) {
            team = sb.registerNewTeam(HIDE_TEAM_NAME);
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        }
        return team;
    }

    /**
     * Picks uniformly among the 400 pooled names not held by any entry in activeTags, including
     * offline players. A player who already holds a tag cannot draw it again, because it counts as
     * used. For example, with 3 names taken, one of the 397 others is chosen.
     */
    public synchronized String assignRandomTag(Player player) {
        List<String> all = new ArrayList<>();
        all.addAll(pvp_names);
        all.addAll(creator_names);
        all.addAll(fantasy_names);
        all.addAll(funny_names);

        Set<String> used = getUsedTags();
        List<String> candidates = new ArrayList<>();
        for (String tag : all) {
            if (!used.contains(tag)) {
                candidates.add(tag);
            }
        }

        // Happens only when all 400 names are taken; the player's tag and visuals are then left
        // unchanged.
        if (candidates.isEmpty()) {
            return null; // No available tags
        }

        String chosen = candidates.get(new Random().nextInt(candidates.size()));
        // Goes through assignCustomTag, so the old tag is removed and the file is saved exactly as
        // for a manual tag.
        assignCustomTag(player, chosen);
        return chosen;
    }

    /**
     * Does not check uniqueness, so a custom tag can duplicate another player's tag or a pooled
     * name. It removes the old visuals first, then stores and saves the tag, then builds the new
     * visuals.
     */
    public synchronized void assignCustomTag(Player player, String tag) {
        UUID uuid = player.getUniqueId();
        // Remove old tag if any
        removeTag(player);
        
        // The put replaces any earlier tag for this UUID, since removeTag only undoes visuals and
        // never touches the map.
        activeTags.put(uuid, tag);
        saveTags();
        
        applyTag(player, tag);
    }

    public synchronized void resetPlayer(UUID uuid) {
        // The map is updated even for offline players; their visuals are only built while they
        // are online, and their hide-team entry is dropped when they next join.
        activeTags.remove(uuid);
        saveTags();
        
        Player player = Bukkit.getPlayer(uuid);
        // Bukkit.getPlayer returns null for players who are not online, so only the map and file
        // change for them.
        if (player != null && player.isOnline()) {
            removeTag(player);
        }
    }

    /**
     * Convenience overload that delegates to the UUID version.
     */
    public synchronized void resetPlayer(Player player) {
        resetPlayer(player.getUniqueId());
    }

    /**
     * Visuals are removed while the tags are still mapped, then every assignment, online or
     * offline, is dropped from the map and the file. Offline players leave the hide team on their
     * next join, through onPlayerJoin's else branch.
     */
    public synchronized void resetAll() {
        // Clean up display models from all online players
        for (Player p : Bukkit.getOnlinePlayers()) {
            removeTag(p);
        }
        activeTags.clear();
        saveTags();
    }

    /**
     * Safe to call repeatedly, as the respawn, teleport and world-change handlers do, because any
     * previous display for this UUID is removed before a new one spawns.
     */
    public synchronized void applyTag(Player player, String tag) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();

        // 1. Set PlayerListName (Tab List)
        player.setPlayerListName(tag);

        // 2. Set Display name
        player.setDisplayName(tag);

        // 3. Set Custom name
        player.setCustomName(tag);
        player.setCustomNameVisible(false); // Keep the custom name itself hidden

        // Hide the vanilla nametag through the scoreboard team
        Team team = getOrCreateHideTeam();
        // Team entries are keyed by player name, not UUID, so removeTag and onPlayerJoin remove by
        // name too.
        team.addEntry(player.getName());

        // 4. Remove old TextDisplay model if exists
        TextDisplay oldDisplay = activeDisplays.remove(uuid);
        // Without this step, each reapply would leave an extra floating label behind.
        if (oldDisplay != null) {
            oldDisplay.remove();
        }

        // 5. Spawn a floating TextDisplay above the player's head
        TextDisplay display = player.getWorld().spawn(player.getLocation(), TextDisplay.class, d -> {
            // Set inside the spawn consumer, so the display enters the world already styled and
            // marked.
            d.setText(tag);
            d.setBillboard(Display.Billboard.CENTER); // Rotate to face viewers
            d.setCustomNameVisible(false);
            d.setSeeThrough(false);
            // An alpha of 100 out of 255 gives a background about 39% opaque.
            d.setBackgroundColor(Color.fromARGB(100, 0, 0, 0)); // 100 alpha, semi-transparent black
            
            // Raise slightly above the player's head
            Transformation transform = d.getTransformation();
            // Keeps the default rotations and scale and only shifts the text 0.3 blocks upward
            // from where it rides on the player.
            d.setTransformation(new Transformation(
                new Vector3f(0f, 0.3f, 0f),
                transform.getLeftRotation(),
                transform.getScale(),
                transform.getRightRotation()
            ));
            
            // Mark the display with the owner's UUID so stale ones can be cleaned up
            NamespacedKey key = new NamespacedKey(plugin, "tag_nametag");
            // The stored value is the owner's UUID, but cleanupPersistentEntities only checks that
            // the key exists.
            d.getPersistentDataContainer().set(key, PersistentDataType.STRING, uuid.toString());
        });

        // Make player a passenger so display follows smoothly
        player.addPassenger(display);
        // Hide the display from the player themselves
        player.hideEntity(plugin, display);
        
        // Tracked so that removeTag, onPlayerQuit, onPlayerDeath and the next applyTag can find
        // and remove this display.
        activeDisplays.put(uuid, display);
    }

    /**
     * Undoes only the visuals; the assignment in activeTags and the file is left as it is. Names
     * are restored from player.getName().
     */
    public synchronized void removeTag(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();

        // Restore PlayerListName
        player.setPlayerListName(player.getName());

        // Restore Display name
        player.setDisplayName(player.getName());

        // Clear Custom name and visibility
        player.setCustomName(null);
        player.setCustomNameVisible(false);

        // May create the hide team just to remove the player from it.
        Team team = getOrCreateHideTeam();
        team.removeEntry(player.getName());
        // A player whose nametag is hidden by /rh nametag goes back into that team.
        plugin.getNameTagManager().handlePlayerJoin(player);

        // Remove floating TextDisplay
        TextDisplay display = activeDisplays.remove(uuid);
        // Null when the player had no tracked display, for example after death or after cleanup.
        if (display != null) {
            display.remove();
        }
    }

    /**
     * Removes every online player's visuals and the hide team, but keeps activeTags and tags.yml,
     * so tags are reapplied after the next load and join. It finishes with a sweep for marked
     * displays that were not tracked.
     */
    public synchronized void cleanup() {
        // Remove all tags from players currently online
        for (Player p : Bukkit.getOnlinePlayers()) {
            removeTag(p);
        }
        // Drops any tracked displays left over for players who are no longer online.
        activeDisplays.clear();
        
        Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        Team team = sb.getTeam(HIDE_TEAM_NAME);
        if (team != null) {
            // Any exception from unregister is swallowed, so the entity sweep below still runs.
            try {
                team.unregister();
            } catch (Exception ignored) {}
        }

        cleanupPersistentEntities();
    }

    // ─── Player Session Listeners ──────────────────────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent e) {
        // At LOWEST priority, handlers at later priorities already see the rewritten join message.
        Player player = e.getPlayer();
        UUID uuid = player.getUniqueId();
        String tag = activeTags.get(uuid);
        if (tag != null) {
            applyTag(player, tag);
            // Adjust the join message so vanilla name doesn't leak
            String joinMsg = e.getJoinMessage();
            if (joinMsg != null && !joinMsg.isEmpty()) {
                // String.replace swaps every literal occurrence, so with name N and tag
                // DarkKnight, "N joined the game" becomes "DarkKnight joined the game". It also
                // hits the name where it appears inside other words.
                joinMsg = joinMsg.replace(player.getName(), tag);
                e.setJoinMessage(joinMsg);
            }
        } else {
            // A tag reset while the player was offline left their name in the hide team.
            Team team = Bukkit.getScoreboardManager().getMainScoreboard().getTeam(HIDE_TEAM_NAME);
            // The team may not exist yet if no tag has been applied since it was last
            // unregistered.
            if (team != null) {
                team.removeEntry(player.getName());
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent e) {
        // The display is removed even for untagged players. The hide-team entry is kept, and
        // onPlayerJoin reapplies it for a player who is still tagged.
        Player player = e.getPlayer();
        UUID uuid = player.getUniqueId();
        String tag = activeTags.get(uuid);
        
        // Remove the floating display entity before logout
        TextDisplay display = activeDisplays.remove(uuid);
        // Removing the display here keeps it from being saved with the world after the player
        // leaves.
        if (display != null) {
            display.remove();
        }
        
        if (tag != null) {
            String quitMsg = e.getQuitMessage();
            if (quitMsg != null && !quitMsg.isEmpty()) {
                // Same literal replacement as the join message.
                quitMsg = quitMsg.replace(player.getName(), tag);
                e.setQuitMessage(quitMsg);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDeath(PlayerDeathEvent e) {
        // The display is removed only for tagged players; onPlayerRespawn builds a new one
        // afterwards.
        Player player = e.getEntity();
        UUID uuid = player.getUniqueId();
        String tag = activeTags.get(uuid);
        if (tag != null) {
            String deathMsg = e.getDeathMessage();
            if (deathMsg != null && !deathMsg.isEmpty()) {
                // Also rewrites the player's name if it appears elsewhere in the message, because
                // replace is literal and global.
                deathMsg = deathMsg.replace(player.getName(), tag);
                e.setDeathMessage(deathMsg);
            }
            // Also remove display entity immediately on death
            TextDisplay display = activeDisplays.remove(uuid);
            if (display != null) {
                display.remove();
            }
        }
    }

    /**
     * MONITOR runs after every other handler, and the one-tick delay lets the respawn finish
     * before the display is spawned at the new location.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerRespawn(PlayerRespawnEvent e) {
        Player player = e.getPlayer();
        UUID uuid = player.getUniqueId();
        String tag = activeTags.get(uuid);
        if (tag != null) {
            // Run on next tick, after the respawn has completed
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The player may disconnect during the delay, and applyTag must not run then.
                if (player.isOnline()) {
                    applyTag(player, tag);
                }
            }, 1L);
        }
    }

    /**
     * With ignoreCancelled, a cancelled teleport does not trigger a rebuild.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent e) {
        Player player = e.getPlayer();
        UUID uuid = player.getUniqueId();
        String tag = activeTags.get(uuid);
        if (tag != null) {
            // Recreate the TextDisplay shortly after the teleport
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Rebuilds after a two-tick delay, once the player has arrived; applyTag discards
                // the previous display.
                if (player.isOnline()) {
                    applyTag(player, tag);
                }
            }, 2L);
        }
    }

    /**
     * A teleport into another world fires this and onPlayerTeleport, so applyTag may run twice;
     * the second call removes the first call's display.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent e) {
        Player player = e.getPlayer();
        UUID uuid = player.getUniqueId();
        String tag = activeTags.get(uuid);
        if (tag != null) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    applyTag(player, tag);
                }
            }, 2L);
        }
    }

    /**
     * At LOWEST priority, the display name is set before other chat handlers build the formatted
     * line.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncPlayerChatEvent e) {
        Player player = e.getPlayer();
        String tag = activeTags.get(player.getUniqueId());
        if (tag != null) {
            // This runs on an async chat thread and reads the concurrent map without the lock;
            // re-setting the display name makes chat formatting show the tag even if another
            // plugin changed the name.
            player.setDisplayName(tag);
        }
    }
}
