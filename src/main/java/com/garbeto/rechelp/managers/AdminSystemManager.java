/*
 * Keeps persisted admin state: death bans by UUID, IP bans with each player's last known IP, and
 * temporary operators. It also keeps a hardcore flag stored in the main plugin config. Each list
 * lives in a map or set in memory with its own YAML file in the data folder. The constructor loads
 * all of them, and every mutator changes memory first, then rewrites that list's whole file.
 * Methods touching the lists are synchronized on the manager, and the getters hand out copies
 * rather than the live collections.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class AdminSystemManager {
    private final RecHelp plugin;
    private final File deathbansFile;
    private FileConfiguration deathbansConfig;
    private final File ipbansFile;
    private FileConfiguration ipbansConfig;
    /**
     * Read from the main config at construction. Changed only through setHardcoreMode.
     */
    private boolean hardcoreMode;

    // In-memory caches
    private final Map<UUID, String> deathBannedPlayers = new HashMap<>();
    /**
     * Maps an IP in dotted form to the stored text. removeIpBanByPlayer also compares these values
     * against player names.
     */
    private final Map<String, String> ipBans = new HashMap<>();
    private final Map<String, String> lastKnownIps = new HashMap<>(); // Player Name (lowercase) -> IP

    /**
     * Players who were given op through addTempOp, so that op can be taken back later.
     */
    private final Set<UUID> tempOps = new HashSet<>();
    private final File tempopsFile;
    private FileConfiguration tempopsConfig;

    public AdminSystemManager(RecHelp plugin) {
        this.plugin = plugin;
        this.deathbansFile = new File(plugin.getDataFolder(), "deathbans.yml");
        this.ipbansFile = new File(plugin.getDataFolder(), "ipbans.yml");
        this.tempopsFile = new File(plugin.getDataFolder(), "temp_ops.yml");

        loadConfigHardcore();
        loadDeathBans();
        loadIpBans();
        loadTempOps();
    }

    // ----------------- Hardcore Management -----------------

    private void loadConfigHardcore() {
        this.hardcoreMode = plugin.getConfig().getBoolean("hardcore", false);
    }

    public boolean isHardcoreMode() {
        return hardcoreMode;
    }

    /**
     * Updates the cached flag and saves the main config at once, so the setting survives a
     * restart.
     */
    public void setHardcoreMode(boolean enabled) {
        this.hardcoreMode = enabled;
        plugin.getConfig().set("hardcore", enabled);
        plugin.saveConfig();
    }

    // ----------------- Death Ban Management -----------------

    public synchronized void loadDeathBans() {
        // Clears first so a reload drops entries removed from the file. If the file can't be
        // created, the method returns with the config object unset or left from the previous load.
        // saveDeathBans handles the unset case.
        deathBannedPlayers.clear();
        if (!deathbansFile.exists()) {
            plugin.getDataFolder().mkdirs();
            try {
                deathbansFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create deathbans.yml: " + e.getMessage());
                return;
            }
        }
        deathbansConfig = YamlConfiguration.loadConfiguration(deathbansFile);
        if (deathbansConfig.contains("deathbans")) {
            for (String uuidStr : deathbansConfig.getConfigurationSection("deathbans").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    String reason = deathbansConfig.getString("deathbans." + uuidStr);
                    deathBannedPlayers.put(uuid, reason);
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    public synchronized void saveDeathBans() {
        if (deathbansConfig == null) deathbansConfig = new YamlConfiguration();
        // Clears the section before writing it again, so removed bans disappear from the file.
        deathbansConfig.set("deathbans", null);

        for (Map.Entry<UUID, String> entry : deathBannedPlayers.entrySet()) {
            deathbansConfig.set("deathbans." + entry.getKey().toString(), entry.getValue());
        }

        try {
            deathbansConfig.save(deathbansFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save deathbans.yml: " + e.getMessage());
        }
    }

    public synchronized boolean isDeathBanned(UUID uuid) {
        return deathBannedPlayers.containsKey(uuid);
    }

    public synchronized void addDeathBan(UUID uuid, String reason) {
        deathBannedPlayers.put(uuid, reason);
        saveDeathBans();
    }

    /**
     * Returns whether a ban existed. The file is written only when something changed.
     */
    public synchronized boolean removeDeathBan(UUID uuid) {
        if (deathBannedPlayers.containsKey(uuid)) {
            deathBannedPlayers.remove(uuid);
            saveDeathBans();
            return true;
        }
        return false;
    }

    public synchronized Map<UUID, String> getDeathBannedPlayers() {
        return new HashMap<>(deathBannedPlayers);
    }

    // ----------------- IP Ban Management -----------------

    public synchronized void loadIpBans() {
        ipBans.clear();
        lastKnownIps.clear();
        if (!ipbansFile.exists()) {
            plugin.getDataFolder().mkdirs();
            try {
                ipbansFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create ipbans.yml: " + e.getMessage());
                return;
            }
        }
        ipbansConfig = YamlConfiguration.loadConfiguration(ipbansFile);

        if (ipbansConfig.contains("banned-ips")) {
            for (String configKey : ipbansConfig.getConfigurationSection("banned-ips").getKeys(false)) {
                String ip = configKey.replace("-", ".");
                String reason = ipbansConfig.getString("banned-ips." + configKey);
                ipBans.put(ip, reason);
            }
        }

        if (ipbansConfig.contains("last-known-ips")) {
            for (String playerName : ipbansConfig.getConfigurationSection("last-known-ips").getKeys(false)) {
                String ip = ipbansConfig.getString("last-known-ips." + playerName);
                // Names are lowercased on load to match the lowercase lookups in getLastKnownIp
                // and removeIpBanByPlayer.
                lastKnownIps.put(playerName.toLowerCase(), ip);
            }
        }
    }

    public synchronized void saveIpBans() {
        if (ipbansConfig == null) ipbansConfig = new YamlConfiguration();

        // Save IP bans
        ipbansConfig.set("banned-ips", null);
        for (Map.Entry<String, String> entry : ipBans.entrySet()) {
            // Same dot-to-dash mapping as in loadIpBans, so the two stay symmetric.
            String configKey = entry.getKey().replace(".", "-");
            ipbansConfig.set("banned-ips." + configKey, entry.getValue());
        }

        // Save last known IPs
        ipbansConfig.set("last-known-ips", null);
        for (Map.Entry<String, String> entry : lastKnownIps.entrySet()) {
            ipbansConfig.set("last-known-ips." + entry.getKey(), entry.getValue());
        }

        try {
            ipbansConfig.save(ipbansFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save ipbans.yml: " + e.getMessage());
        }
    }

    /**
     * Each call rewrites the whole ipbans file, bans included, because both sections share one
     * file.
     */
    public synchronized void recordLastKnownIp(String playerName, String ip) {
        lastKnownIps.put(playerName.toLowerCase(), ip);
        saveIpBans();
    }

    public synchronized String getLastKnownIp(String playerName) {
        return lastKnownIps.get(playerName.toLowerCase());
    }

    public synchronized boolean isIpBanned(String ip) {
        return ipBans.containsKey(ip);
    }

    public synchronized void addIpBan(String ip, String reason) {
        ipBans.put(ip, reason);
        saveIpBans();
    }

    public synchronized boolean removeIpBanByPlayer(String playerName) {
        String ip = lastKnownIps.get(playerName.toLowerCase());
        boolean removed = false;

        if (ip != null && ipBans.containsKey(ip)) {
            ipBans.remove(ip);
            removed = true;
        }

        // Also remove any ban whose stored value equals the player name
        Iterator<Map.Entry<String, String>> iterator = ipBans.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue().equalsIgnoreCase(playerName)) {
                iterator.remove();
                removed = true;
            }
        }

        if (removed) {
            saveIpBans();
        }
        return removed;
    }

    public synchronized Map<String, String> getIpBans() {
        return new HashMap<>(ipBans);
    }

    // ----------------- Temp Ops Management -----------------

    public synchronized void loadTempOps() {
        // Clears first so a reload reflects the file exactly. Stored strings that are not valid
        // UUIDs are skipped.
        tempOps.clear();
        if (!tempopsFile.exists()) {
            plugin.getDataFolder().mkdirs();
            try {
                tempopsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create temp_ops.yml: " + e.getMessage());
                return;
            }
        }
        tempopsConfig = YamlConfiguration.loadConfiguration(tempopsFile);
        if (tempopsConfig.contains("temp-ops")) {
            List<String> list = tempopsConfig.getStringList("temp-ops");
            for (String uuidString : list) {
                try {
                    tempOps.add(UUID.fromString(uuidString));
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    public synchronized void saveTempOps() {
        if (tempopsConfig == null) tempopsConfig = new YamlConfiguration();
        List<String> list = new ArrayList<>();
        for (UUID uuid : tempOps) {
            list.add(uuid.toString());
        }
        // Replaces the whole list in the file with the current set.
        tempopsConfig.set("temp-ops", list);
        try {
            tempopsConfig.save(tempopsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save temp_ops.yml: " + e.getMessage());
        }
    }

    /**
     * Grants op first, then records the UUID, so the grant can later be reversed by removeTempOp.
     */
    public synchronized void addTempOp(Player player) {
        player.setOp(true);
        tempOps.add(player.getUniqueId());
        saveTempOps();
    }

    /**
     * Revokes op and forces survival, so the player doesn't keep a game mode that op access
     * allowed.
     */
    public synchronized void removeTempOp(Player player) {
        player.setOp(false);
        player.setGameMode(GameMode.SURVIVAL); // Reset to survival immediately
        tempOps.remove(player.getUniqueId());
        saveTempOps();
    }

    /**
     * Works for players who are offline. The record is dropped and saved first. Only a player who
     * is currently online is deopped and set to survival here.
     */
    public synchronized void removeTempOp(UUID uuid) {
        tempOps.remove(uuid);
        saveTempOps();
        // If they are currently online, deop them
        Player onlinePlayer = Bukkit.getPlayer(uuid);
        if (onlinePlayer != null) {
            onlinePlayer.setOp(false);
            onlinePlayer.setGameMode(GameMode.SURVIVAL);
        }
    }

    public synchronized boolean isTempOp(UUID uuid) {
        return tempOps.contains(uuid);
    }

    public synchronized Set<UUID> getTempOps() {
        return new HashSet<>(tempOps);
    }
}
