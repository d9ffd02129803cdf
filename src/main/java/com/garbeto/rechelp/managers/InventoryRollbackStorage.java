/*
 * Stores each player's snapshot list as a YAML file, named by UUID under the irp folder, under the
 * key "snapshots". Serialization goes through Bukkit's configuration API, and loaded entries that
 * are not PlayerStateSnapshot objects are dropped. Both load and save sort newest first, so
 * callers can take index 0 as the latest. One lock object serializes file access for all players.
 * After a save or a purge, the GUI manager's cache for that player is refreshed when a GUI manager
 * exists.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.models.PlayerStateSnapshot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class InventoryRollbackStorage {

    private final RecHelp plugin;
    private final File irpFolder;
    private final Object fileLock = new Object();

    public InventoryRollbackStorage(RecHelp plugin) {
        this.plugin = plugin;
        this.irpFolder = new File(plugin.getDataFolder(), "irp");
        if (!irpFolder.exists()) {
            irpFolder.mkdirs();
        }
    }

    private File getPlayerFile(UUID uuid) {
        return new File(irpFolder, uuid.toString() + ".yml");
    }

    public List<PlayerStateSnapshot> loadSnapshots(UUID uuid) {
        File file = getPlayerFile(uuid);
        // A missing file gives an empty, mutable list, so callers can add to it.
        if (!file.exists()) return new ArrayList<>();

        synchronized (fileLock) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(file);
            List<?> list = config.getList("snapshots");
            List<PlayerStateSnapshot> snapshots = new ArrayList<>();
            if (list != null) {
                for (Object obj : list) {
                    if (obj instanceof PlayerStateSnapshot) {
                        snapshots.add((PlayerStateSnapshot) obj);
                    }
                }
            }
            // Sort descending by timestamp
            snapshots.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
            return snapshots;
        }
    }

    public void saveSnapshots(UUID uuid, List<PlayerStateSnapshot> snapshots) throws IOException {
        File file = getPlayerFile(uuid);
        synchronized (fileLock) {
            FileConfiguration config = new YamlConfiguration();
            // Sort descending
            snapshots.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
            config.set("snapshots", snapshots);
            // If save throws, the IOException reaches the caller and the GUI cache is not
            // refreshed.
            config.save(file);
        }
        
        // Notify GUI cache update after a successful file write
        if (plugin.getIrpGuiManager() != null) {
            plugin.getIrpGuiManager().updateCacheForPlayer(uuid);
        }
    }

    public boolean deleteSnapshot(UUID uuid, String snapshotId) throws IOException {
        synchronized (fileLock) {
            // loadSnapshots and saveSnapshots take fileLock again, and Java monitors are
            // reentrant. This keeps the whole read-modify-write under one lock hold.
            List<PlayerStateSnapshot> snaps = loadSnapshots(uuid);
            // Saves only when something was removed; an unknown ID leaves the file untouched and
            // returns false.
            if (snaps.removeIf(s -> s.getSnapshotId().equalsIgnoreCase(snapshotId))) {
                saveSnapshots(uuid, snaps);
                return true;
            }
            return false;
        }
    }

    public void purgeSnapshots(UUID uuid) {
        File file = getPlayerFile(uuid);
        synchronized (fileLock) {
            if (file.exists()) {
                file.delete();
            }
        }
        
        // The refresh happens even when no file existed.
        if (plugin.getIrpGuiManager() != null) {
            plugin.getIrpGuiManager().updateCacheForPlayer(uuid);
        }
    }
}
