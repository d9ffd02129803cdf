/*
 * Manages named actor groups in an in-memory map keyed by lowercase name, saved to groups.yml with
 * one top-level entry per group under its original name. Each method that changes the map or a
 * group then rewrites the whole file through saveGroups. resolvePlayers turns a command selector
 * into online players, and isPvpBlockedBetween checks whether two players share a group whose PvP
 * is off.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.models.ActorGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class GroupManager {

    private final RecHelp plugin;
    private final File groupsFile;
    private FileConfiguration groupsConfig;
    /**
     * Keyed by lowercase name, so lookups ignore case and two groups that differ only in case
     * cannot coexist.
     */
    private final Map<String, ActorGroup> groups;

    public GroupManager(RecHelp plugin) {
        this.plugin = plugin;
        this.groupsFile = new File(plugin.getDataFolder(), "groups.yml");
        this.groups = new HashMap<>();
        loadGroups();
    }

    public synchronized void loadGroups() {
        groups.clear();
        if (!groupsFile.exists()) {
            plugin.getDataFolder().mkdirs();
            try {
                groupsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create groups.yml: " + e.getMessage());
                // When creation fails, groups stays empty and groupsConfig keeps its previous
                // value, which may be null; saveGroups handles that null.
                return;
            }
        }
        groupsConfig = YamlConfiguration.loadConfiguration(groupsFile);

        for (String key : groupsConfig.getKeys(false)) {
            // Every top-level value has to load as an ActorGroup; a value of any other type makes
            // this cast throw.
            ActorGroup group = (ActorGroup) groupsConfig.get(key);
            if (group != null) {
                // The map key comes from the group's own name, not from the YAML key.
                groups.put(group.getName().toLowerCase(), group);
            }
        }
    }

    public synchronized void saveGroups() {
        if (groupsConfig == null) {
            groupsConfig = new YamlConfiguration();
        }
        // Removing every existing key first means groups deleted from the map also disappear from
        // the file.
        for (String key : groupsConfig.getKeys(false)) {
            groupsConfig.set(key, null);
        }
        for (ActorGroup group : groups.values()) {
            groupsConfig.set(group.getName(), group);
        }
        try {
            groupsConfig.save(groupsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save groups.yml: " + e.getMessage());
        }
    }

    public synchronized boolean createGroup(String name) {
        // The duplicate check ignores case, so with "Red" present, creating "red" returns false; a
        // new group keeps the casing given here.
        String lower = name.toLowerCase();
        if (groups.containsKey(lower)) {
            return false;
        }
        ActorGroup group = new ActorGroup(name);
        groups.put(lower, group);
        saveGroups();
        return true;
    }

    public synchronized boolean deleteGroup(String name) {
        ActorGroup group = groups.remove(name.toLowerCase());
        if (group != null) {
            saveGroups();
            return true;
        }
        return false;
    }

    public synchronized ActorGroup getGroup(String name) {
        return groups.get(name.toLowerCase());
    }

    public synchronized List<String> getGroupNames() {
        List<String> names = new ArrayList<>();
        for (ActorGroup group : groups.values()) {
            names.add(group.getName());
        }
        Collections.sort(names);
        return names;
    }

    public synchronized boolean addPlayerToGroup(String groupName, Player player) {
        ActorGroup group = getGroup(groupName);
        if (group == null) {
            return false;
        }
        group.addMember(player.getUniqueId());
        saveGroups();
        return true;
    }

    public synchronized boolean removePlayerFromGroup(String groupName, Player player) {
        ActorGroup group = getGroup(groupName);
        if (group == null) {
            return false;
        }
        group.removeMember(player.getUniqueId());
        saveGroups();
        return true;
    }

    public Collection<Player> resolvePlayers(String selector) {
        if (selector.equalsIgnoreCase("all")) {
            return new ArrayList<>(Bukkit.getOnlinePlayers());
        }

        if (selector.toLowerCase().startsWith("group:")) {
            // The prefix check ignores case and the prefix has a fixed length, so "GROUP:Red" and
            // "group:red" both resolve the group "Red".
            String groupName = selector.substring("group:".length());
            ActorGroup group = getGroup(groupName);
            if (group == null) {
                return Collections.emptyList();
            }
            List<Player> players = new ArrayList<>();
            // Offline members are left out, so a group with nobody online yields an empty list, as
            // an unknown group does.
            for (UUID uuid : group.getMembers()) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()) {
                    players.add(player);
                }
            }
            return players;
        }

        // Single player name
        Player player = Bukkit.getPlayerExact(selector);
        // Exact name match only; a selector that matches nothing gives an empty list, never null.
        if (player != null && player.isOnline()) {
            return Collections.singletonList(player);
        }

        return Collections.emptyList();
    }

    public synchronized void setGroupPvp(String groupName, boolean pvp) {
        ActorGroup group = getGroup(groupName);
        if (group != null) {
            group.setPvpEnabled(pvp);
            saveGroups();
        }
    }

    public synchronized boolean isPvpBlockedBetween(Player p1, Player p2) {
        UUID u1 = p1.getUniqueId();
        UUID u2 = p2.getUniqueId();
        for (ActorGroup group : groups.values()) {
            // PvP is blocked when any one group with PvP off contains both players; groups with
            // PvP on are ignored, and players who share no such group get false.
            if (!group.isPvpEnabled()) {
                if (group.hasMember(u1) && group.hasMember(u2)) {
                    return true;
                }
            }
        }
        return false;
    }
}
