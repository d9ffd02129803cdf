/*
 * While a recording is active, thins out naturally spawning hostile mobs by cancelling each such
 * spawn at random. The share that is kept is set by the recording.hostile-mob-spawn-rate config
 * value.
 */
package com.garbeto.rechelp.listeners;

import com.garbeto.rechelp.RecHelp;

import org.bukkit.entity.Enemy;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Slime;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class MobSpawnListener implements Listener {

    private final RecHelp plugin;

    public MobSpawnListener(RecHelp plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Outside an active recording, every spawn passes untouched.
        if (!plugin.getRecordingManager().isRecordingActive()) {
            return;
        }

        // Only affect natural spawns (not command-spawned or plugin-spawned)
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL) {
            return;
        }

        // Is the entity a monster or hostile mob?
        boolean isHostile = event.getEntity() instanceof Monster || event.getEntity() instanceof Enemy || event.getEntity() instanceof Slime;
        if (isHostile) {
            // Read from config on every matching spawn; a missing key defaults to 0.1.
            double spawnRate = plugin.getConfig().getDouble("recording.hostile-mob-spawn-rate", 0.1);
            // Clamps the rate into 0..1, so 1.5 acts as 1 and -0.2 acts as 0.
            if (spawnRate < 0) spawnRate = 0.0;
            if (spawnRate > 1) spawnRate = 1.0;

            // Cancel spawn based on configured spawn percentage
            if (Math.random() > spawnRate) {
                // Math.random() returns a value in [0, 1), so a rate of 1 never cancels. A rate of
                // 0.1 cancels whenever the draw exceeds 0.1, which is about 90% of hostile natural
                // spawns.
                event.setCancelled(true);
            }
        }
    }
}
