/*
 * Stores the server join lock in the plugin's main config: an enabled flag, allowed players keyed
 * by UUID string with a name as the value, and a kick message. Each setter saves the config at
 * once; getters read the config on every call.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

public class ServerLockManager {

    private final RecHelp plugin;

    public ServerLockManager(RecHelp plugin) {
        this.plugin = plugin;
    }
    
    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("server-lock.enabled", false);
    }
    
    public void setEnabled(boolean enabled) {
        plugin.getConfig().set("server-lock.enabled", enabled);
        plugin.saveConfig();
    }
    
    public boolean isAllowed(UUID uuid) {
        // Membership is key presence, whatever name is stored.
        return plugin.getConfig().contains("server-lock.allowed-players." + uuid.toString());
    }
    
    public void addPlayer(UUID uuid, String name) {
        plugin.getConfig().set("server-lock.allowed-players." + uuid.toString(), name);
        plugin.saveConfig();
    }
    
    public void removePlayer(UUID uuid) {
        plugin.getConfig().set("server-lock.allowed-players." + uuid.toString(), null);
        plugin.saveConfig();
    }
    
    public void clearAllowedPlayers() {
        plugin.getConfig().set("server-lock.allowed-players", null);
        // Recreated empty so the section still exists after clearing.
        plugin.getConfig().createSection("server-lock.allowed-players");
        plugin.saveConfig();
    }
    
    public List<UUID> getAllowedPlayers() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("server-lock.allowed-players");
        if (section == null)
            return new ArrayList<>();
            
        List<UUID> list = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            try {
                // Keys that are not valid UUIDs are skipped.
                list.add(UUID.fromString(key));
            } catch (IllegalArgumentException ignored) {}
        }
        return list;
    }
    
    public String getPlayerName(UUID uuid) {
        return plugin.getConfig().getString("server-lock.allowed-players." + uuid.toString());
    }
    
    public String getKickMessage() {
        // The default keeps its '&' color codes; nothing here translates them.
        return plugin.getConfig().getString("server-lock.kick-message", "&cServer Locked\n&7This server is currently in Recording Mode.\n&7Only authorized actors can join.");
    }
    
    public void setKickMessage(String msg) {
        plugin.getConfig().set("server-lock.kick-message", msg);
        plugin.saveConfig();
    }
}
