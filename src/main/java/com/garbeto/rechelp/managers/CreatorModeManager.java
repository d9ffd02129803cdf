/*
 * Tracks which players are in creator mode, keeps each creator's toggles in the main config under
 * creators.<lowercase name>, and ties creator mode to God Mode and to the announceAdvancements
 * game rule. Enabling records the player's prior God Mode state, writes default toggles and turns
 * God Mode on, and disabling restores that state and deletes the player's config section.
 * handlePlayerJoin rebuilds membership from the stored enabled flag and handlePlayerQuit drops it.
 * Each membership change and each change to the advancement toggle ends in
 * updateAdvancementsGamerule, which recomputes the game rule from the current creators.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class CreatorModeManager {

    private final RecHelp plugin;
    /**
     * In memory only; rebuilt on join from the config's enabled flag.
     */
    private final Set<UUID> activeCreators;
    /**
     * God Mode state each creator had before entering creator mode, used by disableCreatorMode.
     */
    private final Map<UUID, Boolean> previousGodStates;
    /**
     * Each world's announceAdvancements value by world name, captured the first time it is
     * suppressed so it can be put back; empty while nothing is suppressed.
     */
    private final Map<String, Boolean> originalAnnounceAdvancements;

    public CreatorModeManager(RecHelp plugin) {
        this.plugin = plugin;
        this.activeCreators = new HashSet<>();
        this.previousGodStates = new HashMap<>();
        this.originalAnnounceAdvancements = new HashMap<>();
    }

    public synchronized boolean isCreatorModeActive(Player player) {
        return activeCreators.contains(player.getUniqueId());
    }

    public synchronized boolean isCreatorChatEnabled(Player player) {
        // Settings are keyed by the lowercase player name, not the UUID.
        String path = "creators." + player.getName().toLowerCase() + ".chat";
        return plugin.getConfig().getBoolean(path, false);
    }

    public synchronized void setCreatorChat(Player player, boolean value) {
        String path = "creators." + player.getName().toLowerCase() + ".chat";
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
    }

    public synchronized boolean isCreatorDeathMsgEnabled(Player player) {
        String path = "creators." + player.getName().toLowerCase() + ".deathmsg";
        return plugin.getConfig().getBoolean(path, false);
    }

    public synchronized void setCreatorDeathMsg(Player player, boolean value) {
        String path = "creators." + player.getName().toLowerCase() + ".deathmsg";
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
    }

    public synchronized boolean isCreatorJoinMsgEnabled(Player player) {
        String path = "creators." + player.getName().toLowerCase() + ".joinmsg";
        return plugin.getConfig().getBoolean(path, false);
    }

    public synchronized void setCreatorJoinMsg(Player player, boolean value) {
        String path = "creators." + player.getName().toLowerCase() + ".joinmsg";
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
    }

    public synchronized boolean isCreatorAdvancementEnabled(Player player) {
        String path = "creators." + player.getName().toLowerCase() + ".advancement";
        return plugin.getConfig().getBoolean(path, false);
    }

    public synchronized void setCreatorAdvancement(Player player, boolean value) {
        String path = "creators." + player.getName().toLowerCase() + ".advancement";
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
        // Only this toggle affects the game rule, so only this setter triggers a recompute.
        updateAdvancementsGamerule();
    }

    public synchronized boolean isCreatorBroadcastEnabled(Player player) {
        String path = "creators." + player.getName().toLowerCase() + ".broadcast";
        return plugin.getConfig().getBoolean(path, false);
    }

    public synchronized void setCreatorBroadcast(Player player, boolean value) {
        String path = "creators." + player.getName().toLowerCase() + ".broadcast";
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
    }

    public synchronized void enableCreatorMode(Player player, CommandSender sender) {
        UUID uuid = player.getUniqueId();
        if (activeCreators.contains(uuid)) {
            return;
        }

        // Membership has to be in place before the God Mode call below, because GodModeManager
        // checks it to decide whether to send its chat message.
        activeCreators.add(uuid);

        // Record prior God Mode state so it can be restored later
        boolean hadGod = plugin.getGodModeManager().isGodModeActive(player);
        // isGodModeActive also returns true while global God Mode is on, so that case is recorded
        // as having had God Mode.
        previousGodStates.put(uuid, hadGod);

        String path = "creators." + player.getName().toLowerCase() + ".";
        plugin.getConfig().set(path + "enabled", true);
        
        // Existing toggles survive re-enabling; only missing ones are filled in with false, so a
        // new creator starts with every toggle off.
        if (!plugin.getConfig().contains(path + "chat")) {
            plugin.getConfig().set(path + "chat", false);
        }
        if (!plugin.getConfig().contains(path + "deathmsg")) {
            plugin.getConfig().set(path + "deathmsg", false);
        }
        if (!plugin.getConfig().contains(path + "joinmsg")) {
            plugin.getConfig().set(path + "joinmsg", false);
        }
        if (!plugin.getConfig().contains(path + "advancement")) {
            plugin.getConfig().set(path + "advancement", false);
        }
        if (!plugin.getConfig().contains(path + "broadcast")) {
            plugin.getConfig().set(path + "broadcast", false);
        }
        
        plugin.saveConfig();

        // Enable God Mode silently, as the player is already an active creator
        plugin.getGodModeManager().setGodMode(player, true, sender);

        // Suppress advancement announcements while any active creator has them disabled
        updateAdvancementsGamerule();
    }

    public synchronized void disableCreatorMode(Player player, CommandSender sender) {
        UUID uuid = player.getUniqueId();
        // remove returns false for a player who is not a creator, which makes a repeated call do
        // nothing; removing first also means GodModeManager no longer sees a creator and sends its
        // usual message when the sender is the player.
        if (!activeCreators.remove(uuid)) {
            return;
        }

        // Look up the God Mode state from before creator mode
        boolean originalGodState = previousGodStates.getOrDefault(uuid, false);
        previousGodStates.remove(uuid);

        // Restore the previous God Mode state
        plugin.getGodModeManager().setGodMode(player, originalGodState, sender);

        // Wipe settings from configuration
        plugin.getConfig().set("creators." + player.getName().toLowerCase(), null);
        // With the whole section, enabled flag included, saved as removed, handlePlayerJoin no
        // longer restores creator mode for this name.
        plugin.saveConfig();

        updateAdvancementsGamerule();
    }

    public synchronized List<String> getCreatorsConfigList() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("creators");
        if (section == null) {
            return new ArrayList<>();
        }
        // Keys are the lowercase names of every creator that has a section, online or not; a new
        // list is returned on each call.
        return new ArrayList<>(section.getKeys(false));
    }

    public synchronized void handlePlayerJoin(Player player) {
        String path = "creators." + player.getName().toLowerCase() + ".enabled";
        boolean stored = plugin.getConfig().getBoolean(path, false);
        if (stored) {
            activeCreators.add(player.getUniqueId());
            // The God Mode state from before creator mode is not known after a rejoin, so false is
            // assumed and a later disable turns God Mode off.
            previousGodStates.put(player.getUniqueId(), false);
            // Passing the player as sender would normally trigger a chat message, but membership
            // was just added, so GodModeManager stays silent.
            plugin.getGodModeManager().setGodMode(player, true, player);
            updateAdvancementsGamerule();
        }
    }

    public synchronized void handlePlayerQuit(Player player) {
        activeCreators.remove(player.getUniqueId());
        previousGodStates.remove(player.getUniqueId());
        updateAdvancementsGamerule();
    }

    public synchronized void updateAdvancementsGamerule() {
        boolean anyOptedOut = false;
        // Creators whose Player cannot be found are skipped, so only online creators count.
        // Example: creator A with the toggle true and B with false gives true, and announcements
        // are turned off in every world.
        for (UUID uuid : activeCreators) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && !isCreatorAdvancementEnabled(p)) {
                anyOptedOut = true;
                break;
            }
        }

        if (anyOptedOut) {
            for (World world : Bukkit.getWorlds()) {
                // The original is captured only once per world, so repeated calls while suppressed
                // never record the forced false; a missing value counts as true.
                if (!originalAnnounceAdvancements.containsKey(world.getName())) {
                    Boolean orig = world.getGameRuleValue(GameRule.ANNOUNCE_ADVANCEMENTS);
                    originalAnnounceAdvancements.put(world.getName(), orig != null ? orig : true);
                }
                world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
            }
        } else {
            for (World world : Bukkit.getWorlds()) {
                Boolean orig = originalAnnounceAdvancements.get(world.getName());
                if (orig != null) {
                    world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, orig);
                }
            }
            originalAnnounceAdvancements.clear();
        }
    }

    /**
     * Restores the recorded values as the restore branch above does and empties all in-memory
     * state, but leaves the config alone, so the stored enabled flags remain for handlePlayerJoin.
     */
    public void cleanup() {
        for (World world : Bukkit.getWorlds()) {
            Boolean orig = originalAnnounceAdvancements.get(world.getName());
            if (orig != null) {
                world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, orig);
            }
        }
        originalAnnounceAdvancements.clear();
        activeCreators.clear();
        previousGodStates.clear();
    }
}
