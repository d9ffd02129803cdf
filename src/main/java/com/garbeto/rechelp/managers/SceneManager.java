/*
 * Keeps named scenes in memory, each a list of player states, and writes the whole map to
 * scenes.yml. Scene names are lower-cased on every access, and the public methods are
 * synchronized, so the map and config object are changed by one caller at a time. Each change
 * rewrites the full file through saveScenes. resetScene restores online players to their saved
 * states and records an undo entry that puts back what they had just before.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.models.SceneState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class SceneManager {

    private final RecHelp plugin;
    private final File scenesFile;
    private FileConfiguration scenesConfig;
    private final Map<String, List<SceneState>> scenes;

    public SceneManager(RecHelp plugin) {
        this.plugin = plugin;
        this.scenesFile = new File(plugin.getDataFolder(), "scenes.yml");
        this.scenes = new HashMap<>();
        loadScenes();
    }

    @SuppressWarnings("unchecked")
    public synchronized void loadScenes() {
        // Cleared first, so a reload drops scenes that are no longer in the file.
        scenes.clear();
        if (!scenesFile.exists()) {
            plugin.getDataFolder().mkdirs();
            try {
                scenesFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create scenes.yml: " + e.getMessage());
                // On failure the map stays empty and scenesConfig is not replaced; saveScenes
                // creates one if it is null.
                return;
            }
        }
        scenesConfig = YamlConfiguration.loadConfiguration(scenesFile);
        
        for (String sceneName : scenesConfig.getKeys(false)) {
            List<?> rawList = scenesConfig.getList(sceneName);
            if (rawList != null) {
                List<SceneState> stateList = new ArrayList<>();
                for (Object entry : rawList) {
                    // Entries that did not load as SceneState are dropped; a scene with none still
                    // gets an empty list.
                    if (entry instanceof SceneState) {
                        stateList.add((SceneState) entry);
                    }
                }
                // Two file keys differing only in case collapse into one; the later key wins.
                scenes.put(sceneName.toLowerCase(), stateList);
            }
        }
    }

    public synchronized void saveScenes() {
        if (scenesConfig == null) {
            scenesConfig = new YamlConfiguration();
        }
        // Existing keys are cleared first so scenes removed from the map also leave the file.
        for (String key : scenesConfig.getKeys(false)) {
            scenesConfig.set(key, null);
        }
        
        for (Map.Entry<String, List<SceneState>> entry : scenes.entrySet()) {
            scenesConfig.set(entry.getKey(), entry.getValue());
        }
        
        try {
            scenesConfig.save(scenesFile);
        } catch (IOException e) {
            // The in-memory map keeps the change even if the write fails.
            plugin.getLogger().severe("Could not save scenes.yml: " + e.getMessage());
        }
    }

    /**
     * Replaces any scene with the same name; an empty collection stores an empty scene.
     */
    public synchronized void saveScene(String sceneName, Collection<Player> players) {
        List<SceneState> stateList = new ArrayList<>();
        for (Player player : players) {
            stateList.add(new SceneState(player));
        }
        scenes.put(sceneName.toLowerCase(), stateList);
        saveScenes();
    }

    public synchronized boolean deleteScene(String sceneName) {
        if (scenes.remove(sceneName.toLowerCase()) != null) {
            saveScenes();
            return true;
        }
        return false;
    }

    public synchronized boolean resetScene(String sceneName) {
        List<SceneState> sceneStates = scenes.get(sceneName.toLowerCase());
        if (sceneStates == null)
            return false;

        // Back up current state of players in the scene to undo manager
        List<SceneState> undoStates = new ArrayList<>();
        for (SceneState state : sceneStates) {
            Player player = Bukkit.getPlayer(state.getPlayerUuid());
            // Offline players are neither captured nor restored, so the undo covers only players
            // reset now.
            if (player != null && player.isOnline()) {
                // Captured before restoring, so the undo holds the state from before the reset.
                undoStates.add(new SceneState(player)); // Capture before restoring
                state.restore(player);
            }
        }

        // Record reset action
        plugin.getUndoManager().recordAction("Reset Scene " + sceneName, () -> {
            for (SceneState state : undoStates) {
                Player player = Bukkit.getPlayer(state.getPlayerUuid());
                if (player != null && player.isOnline()) {
                    state.restore(player);
                }
            }
        });

        // Returns true even when no player in the scene was online.
        return true;
    }

    public synchronized boolean hasScene(String sceneName) {
        return scenes.containsKey(sceneName.toLowerCase());
    }

    public synchronized List<String> getSceneNames() {
        // A sorted copy is returned, so callers cannot change the map's keys.
        List<String> names = new ArrayList<>(scenes.keySet());
        java.util.Collections.sort(names);
        return names;
    }
}
