/*
 * Keeps named kits in a map keyed by lowercase name and mirrors them in kits.yml. loadKits
 * rebuilds the map from the file and creates an empty file if none exists. Every change rewrites
 * the whole file through saveKits. giveKit stores the player's current inventory with
 * InventoryBackupManager before applying the kit, so the old items can be restored. Methods that
 * touch the map synchronize on the manager.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.models.SavedKit;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class KitManager {

    private final RecHelp plugin;
    private final File kitsFile;
    private FileConfiguration kitsConfig;
    private final Map<String, SavedKit> kits;

    public KitManager(RecHelp plugin) {
        this.plugin = plugin;
        this.kitsFile = new File(plugin.getDataFolder(), "kits.yml");
        this.kits = new HashMap<>();
        loadKits();
    }

    public synchronized void loadKits() {
        kits.clear();
        if (!kitsFile.exists()) {
            plugin.getDataFolder().mkdirs();
            try {
                kitsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create kits.yml: " + e.getMessage());
                // On failure the map stays empty, and kitsConfig keeps its earlier value. saveKits
                // creates a new configuration if it is still null.
                return;
            }
        }
        kitsConfig = YamlConfiguration.loadConfiguration(kitsFile);
        for (String key : kitsConfig.getKeys(false)) {
            SavedKit kit = (SavedKit) kitsConfig.get(key);
            if (kit != null) {
                // Map keys are lowercased so lookups ignore case. The kit keeps its own name for
                // display and as its YAML key.
                kits.put(kit.getName().toLowerCase(), kit);
            }
        }
    }

    public synchronized void saveKits() {
        if (kitsConfig == null) {
            kitsConfig = new YamlConfiguration();
        }
        // Every existing key is cleared first, so deleted kits and old name casings disappear from
        // the file.
        for (String key : kitsConfig.getKeys(false)) {
            kitsConfig.set(key, null);
        }
        for (SavedKit kit : kits.values()) {
            kitsConfig.set(kit.getName(), kit);
        }
        try {
            kitsConfig.save(kitsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save kits.yml: " + e.getMessage());
        }
    }

    public synchronized void saveKit(String name, Player player) {
        SavedKit kit = new SavedKit(name, player);
        // A name that differs only in case replaces the existing kit. Example: saving "PvP" and
        // then "pvp" leaves one kit named "pvp".
        kits.put(name.toLowerCase(), kit);
        saveKits();
    }

    public synchronized boolean deleteKit(String name) {
        if (kits.remove(name.toLowerCase()) != null) {
            saveKits();
            return true;
        }
        return false;
    }

    public synchronized SavedKit getKit(String name) {
        return kits.get(name.toLowerCase());
    }

    public synchronized List<String> getKitNames() {
        List<String> names = new java.util.ArrayList<>();
        for (SavedKit kit : kits.values()) {
            names.add(kit.getName());
        }
        // This is a case-sensitive natural sort, so uppercase names come before lowercase ones.
        java.util.Collections.sort(names);
        return names;
    }

    public boolean giveKit(String kitName, Player player) {
        SavedKit kit = getKit(kitName);
        // An unknown kit returns before any backup is taken, so a failed call does not push an
        // entry into the history.
        if (kit == null) return false;

        // Backup current inventory
        plugin.getInventoryBackupManager().saveBackup(player);

        // Apply kit
        kit.applyTo(player);
        return true;
    }
}
