/*
 * Copies every block in a cube around a point into a YAML file per scene, and writes those blocks
 * back later. Capture reads blocks on the main thread in timer batches of 5000, then saves the
 * file asynchronously and messages the creator back on the main thread. Restore loads the file
 * asynchronously, then on the main thread replaces blocks in batches of a configured size,
 * emptying containers first. Files are named by the lower-cased scene name, so names differing
 * only in case share one backup.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.models.SceneBlockBackup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class SceneBlockBackupManager {

    private final RecHelp plugin;
    private final File backupFolder;

    public SceneBlockBackupManager(RecHelp plugin) {
        this.plugin = plugin;
        // Created once here; save, restore and delete all resolve files in this folder.
        this.backupFolder = new File(plugin.getDataFolder(), "block_backups");
        if (!backupFolder.exists()) {
            backupFolder.mkdirs();
        }
    }

    public void saveBlockBackup(String sceneName, Location center, int radius, UUID creatorUuid) {
        // The creator may be offline or unknown; each message checks for that.
        Player creator = Bukkit.getPlayer(creatorUuid);
        String prefix = plugin.getMessagePrefix();

        int maxRadius = plugin.getConfig().getInt("scene.max-backup-radius", 50);
        int finalRadius = radius;
        // The radius is capped at the config maximum (default 50) but has no lower bound; a
        // negative radius makes each start exceed its end, so an empty backup is saved.
        if (radius > maxRadius) {
            finalRadius = maxRadius;
        }

        World world = center.getWorld();
        int startX = center.getBlockX() - finalRadius;
        int endX = center.getBlockX() + finalRadius;
        // Only Y is clipped to world height. For radius 50 the cube is up to 101 × 101 × 101 =
        // 1,030,301 blocks, about 207 ticks at 5000 per tick.
        int startY = Math.max(world.getMinHeight(), center.getBlockY() - finalRadius);
        int endY = Math.min(world.getMaxHeight() - 1, center.getBlockY() + finalRadius);
        int startZ = center.getBlockZ() - finalRadius;
        int endZ = center.getBlockZ() + finalRadius;

        if (creator != null && creator.isOnline()) {
            creator.sendMessage(prefix + "§7Starting block backup for scene §a" + sceneName + " §7(Radius: " + finalRadius + ")...");
        }

        // Filled on the main thread over several ticks and read by the async save only after the
        // capture timer has finished.
        List<SceneBlockBackup.BlockSnapshot> snapshots = new ArrayList<>();
        int blocksPerTick = 5000;

        final int backupRadius = finalRadius;
        new BukkitRunnable() {
            // The cursor persists across runs; z is advanced before a pause, so the next run
            // resumes at the following block.
            int x = startX;
            int y = startY;
            int z = startZ;

            @Override
            public void run() {
                int count = 0;
                while (x <= endX) {
                    while (y <= endY) {
                        while (z <= endZ) {
                            Block block = world.getBlockAt(x, y, z);
                            snapshots.add(new SceneBlockBackup.BlockSnapshot(block));
                            count++;
                            z++;
                            // Checked after z++ so the block just recorded is not read again.
                            if (count >= blocksPerTick) {
                                return; // Pause until next tick
                            }
                        }
                        // Reset only after a full Z row, never on a pause.
                        z = startZ;
                        y++;
                    }
                    y = startY;
                    x++;
                }

                // Done capturing blocks
                cancel();

                // Save snapshot files in async runnable
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        SceneBlockBackup backup = new SceneBlockBackup(sceneName, center, backupRadius, snapshots);
                        // An existing backup with the same lower-cased name is overwritten.
                        File saveFile = new File(backupFolder, sceneName.toLowerCase() + ".yml");
                        FileConfiguration config = new YamlConfiguration();
                        // The file holds the whole backup under the single key "backup", the key
                        // restore reads.
                        config.set("backup", backup);
                        try {
                            config.save(saveFile);
                            // The success message is scheduled back onto the main thread.
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    Player p = Bukkit.getPlayer(creatorUuid);
                                    if (p != null && p.isOnline()) {
                                        p.sendMessage(prefix + "§aBlock backup for scene \"" + sceneName + "\" saved successfully! (" + snapshots.size() + " blocks saved)");
                                    }
                                }
                            }.runTask(plugin);
                        } catch (IOException ex) {
                            // On failure only the log is written; the creator gets no message.
                            plugin.getLogger().severe("Could not save block backup for scene " + sceneName + ": " + ex.getMessage());
                        }
                    }
                }.runTaskAsynchronously(plugin);
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    public boolean restoreBlockBackup(String sceneName, UUID adminUuid) {
        // Only existence is checked here; the file is loaded later, so true can be returned for a
        // file that then fails to restore.
        File backupFile = new File(backupFolder, sceneName.toLowerCase() + ".yml");
        if (!backupFile.exists()) {
            return false;
        }

        Player admin = Bukkit.getPlayer(adminUuid);
        String prefix = plugin.getMessagePrefix();

        if (admin != null && admin.isOnline()) {
            admin.sendMessage(prefix + "§7Starting block restoration for scene §a" + sceneName + "§7...");
        }

        new BukkitRunnable() {
            @Override
            public void run() {
                FileConfiguration config = YamlConfiguration.loadConfiguration(backupFile);
                SceneBlockBackup backup = (SceneBlockBackup) config.get("backup");

                // A missing or unreadable backup ends silently, with no message to the admin.
                if (backup == null) {
                    return;
                }

                // World lookup and block edits run back on the main thread.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        World world = Bukkit.getWorld(backup.getWorldName());
                        if (world == null) {
                            Player p = Bukkit.getPlayer(adminUuid);
                            if (p != null && p.isOnline()) {
                                p.sendMessage(prefix + "§cCannot restore blocks: world \"" + backup.getWorldName() + "\" is not loaded.");
                            }
                            return;
                        }

                        List<SceneBlockBackup.BlockSnapshot> snapshots = backup.getSnapshots();
                        // At least 1, so a zero or negative setting cannot leave the timer running
                        // with empty batches. At the default 500, 1,030,301 blocks take 2061
                        // ticks.
                        int batchSize = Math.max(1, plugin.getConfig().getInt("scene.block-restore-batch-size", 500));
                        
                        new BukkitRunnable() {
                            int index = 0;

                            @Override
                            public void run() {
                                // end is clamped to the list size; an empty list ends on the first
                                // run, reporting 0 blocks.
                                int end = Math.min(index + batchSize, snapshots.size());
                                for (int i = index; i < end; i++) {
                                    SceneBlockBackup.BlockSnapshot snapshot = snapshots.get(i);
                                    
                                    // Check if we need to load target chunk
                                    int chunkX = snapshot.getX() >> 4;
                                    int chunkZ = snapshot.getZ() >> 4;
                                    if (!world.isChunkLoaded(chunkX, chunkZ)) {
                                        // Loads the chunk so the block read and restore below act
                                        // on loaded data.
                                        world.getChunkAt(chunkX, chunkZ);
                                    }

                                    Block block = world.getBlockAt(snapshot.getX(), snapshot.getY(), snapshot.getZ());
                                    
                                    // Clear the current container inventory before restoring the block
                                    if (block.getState() instanceof Container) {
                                        Container container = (Container) block.getState();
                                        container.getInventory().clear();
                                    }

                                    snapshot.restore(world);
                                }
                                // index persists across runs, so each tick continues where the
                                // last batch ended.
                                index = end;
                                if (index >= snapshots.size()) {
                                    cancel();
                                    Player p = Bukkit.getPlayer(adminUuid);
                                    if (p != null && p.isOnline()) {
                                        p.sendMessage(prefix + "§aBlock restoration for scene \"" + sceneName + "\" complete! (" + snapshots.size() + " blocks restored)");
                                    }
                                }
                            }
                        }.runTaskTimer(plugin, 1L, 1L);
                    }
                }.runTask(plugin);
            }
        }.runTaskAsynchronously(plugin);

        return true;
    }

    /**
     * Returns false when no file exists or the delete fails.
     */
    public boolean deleteBlockBackup(String sceneName) {
        File backupFile = new File(backupFolder, sceneName.toLowerCase() + ".yml");
        if (backupFile.exists()) {
            return backupFile.delete();
        }
        return false;
    }
}
