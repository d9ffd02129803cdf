package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.models.SavedPosition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PositionManager {

    private final RecHelp plugin;
    private final File positionsFile;
    private FileConfiguration positionsConfig;
    private final Map<String, SavedPosition> positions;

    public PositionManager(RecHelp plugin) {
        this.plugin = plugin;
        this.positionsFile = new File(plugin.getDataFolder(), "positions.yml");
        this.positions = new HashMap<>();
        loadPositions();
    }

    /**
     * Load all saved positions from positions.yml
     */
    public synchronized void loadPositions() {
        positions.clear();

        if (!positionsFile.exists()) {
            plugin.getDataFolder().mkdirs();
            try {
                positionsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create positions.yml: " + e.getMessage());
                // Returns with positionsConfig unset. savePositions then creates an empty
                // configuration before writing.
                return;
            }
        }

        positionsConfig = YamlConfiguration.loadConfiguration(positionsFile);

        // Only top-level keys are read. Each value must deserialize to a SavedPosition or the cast
        // throws. Names are lowercased, so lookups are case-insensitive.
        for (String name : positionsConfig.getKeys(false)) {
            SavedPosition position = (SavedPosition) positionsConfig.get(name);
            if (position != null) {
                positions.put(name.toLowerCase(), position);
            }
        }
    }

    /**
     * Save all positions to positions.yml
     */
    public synchronized void savePositions() {
        if (positionsConfig == null) {
            positionsConfig = new YamlConfiguration();
        }

        // Clear old file data
        for (String key : positionsConfig.getKeys(false)) {
            positionsConfig.set(key, null);
        }

        for (Map.Entry<String, SavedPosition> entry : positions.entrySet()) {
            positionsConfig.set(entry.getKey(), entry.getValue());
        }

        try {
            positionsConfig.save(positionsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save positions.yml: " + e.getMessage());
        }
    }

    /**
     * Save a position with a given name.
     */
    public synchronized void savePosition(String name, Location location) {
        SavedPosition position = new SavedPosition(location);
        // Names that differ only in case overwrite the same entry. Every change rewrites the whole
        // file.
        positions.put(name.toLowerCase(), position);
        savePositions();
    }

    /**
     * Delete a saved position.
     * @param name The position name
     * @return true if deleted, false if name didn't exist
     */
    public synchronized boolean deletePosition(String name) {
        if (positions.remove(name.toLowerCase()) != null) {
            savePositions();
            return true;
        }
        return false;
    }

    /**
     * Get a saved position by name.
     */
    public synchronized SavedPosition getPosition(String name) {
        return positions.get(name.toLowerCase());
    }

    /**
     * Get all position names.
     */
    public synchronized List<String> getPositionNames() {
        List<String> names = new ArrayList<>(positions.keySet());
        Collections.sort(names);
        return names;
    }

    /**
     * Teleport a player to a saved position.
     * @param name Position name
     * @param player Player to teleport
     * @return true if teleport successful
     */
    public boolean teleportPlayer(String name, Player player) {
        SavedPosition position = getPosition(name);
        if (position == null) {
            return false;
        }

        Location loc = position.toLocation();
        // The teleport is refused when the saved position cannot be turned into a Location.
        if (loc == null) {
            return false;
        }

        // A riding tag display would make the server refuse the teleport; the tag is rebuilt
        // after it.
        player.eject();
        player.teleport(loc);
        return true;
    }
}
