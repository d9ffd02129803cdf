/*
 * Clamps and applies per-player client view distances and remembers each applied value so it can
 * be replayed when the player joins. setPlayerViewDistance is the one clamping path, and
 * setGlobalViewDistance sends every online player through it while also storing an override for
 * players without their own entry. The reset methods put players back on their world's view
 * distance and drop the stored values, and getForcedDistance prefers a per-player entry over the
 * global override.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ChunkManager {

    private final RecHelp plugin;
    // Null means no active global grid override is enforced
    private Integer activeGlobalViewDistance = null;
    // Tracks the distances applied to each player, per-player or through the global override
    private final Map<UUID, Integer> forcedPlayerViewDistances = new ConcurrentHashMap<>();

    public ChunkManager(RecHelp plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("chunk-manager.enabled", true);
    }

    public int getMinimumDistance() {
        return plugin.getConfig().getInt("chunk-manager.minimum-distance", 2);
    }

    public int getMaximumDistance() {
        // The configured maximum can lower the ceiling but never raise it above 10, so a
        // configured 16 yields 10.
        return Math.min(plugin.getConfig().getInt("chunk-manager.maximum-distance", 10), 10);
    }

    public boolean isApplyToNewPlayers() {
        return plugin.getConfig().getBoolean("chunk-manager.apply-to-new-players", true);
    }

    /**
     * Directly calculates and applies a limited view distance for the player.
     */
    public int setPlayerViewDistance(Player player, int distance) {
        int min = getMinimumDistance();
        int max = getMaximumDistance();
        
        // Never exceed the world's own view distance
        int worldViewDistance = player.getWorld().getViewDistance();
        
        // Clamp into the configured range, then cap by the world: with min 2, max 10, a request of
        // 16 and a world distance of 8, this gives 10 and then 8. If min is configured above max,
        // min wins here, but the world cap still applies after it.
        int appliedDistance = Math.max(min, Math.min(distance, max));
        appliedDistance = Math.min(appliedDistance, worldViewDistance);
        
        player.setViewDistance(appliedDistance);
        forcedPlayerViewDistances.put(player.getUniqueId(), appliedDistance);
        return appliedDistance;
    }

    public void setGlobalViewDistance(int distance) {
        // The raw request is kept, so each player is clamped against their own world, both now and
        // when joining later.
        activeGlobalViewDistance = distance;
        for (Player player : Bukkit.getOnlinePlayers()) {
            setPlayerViewDistance(player, distance);
        }
    }

    public void resetPlayerViewDistance(Player player) {
        // Only the per-player entry is dropped, so while a global override is active
        // hasForcedDistance still reports true for this player.
        forcedPlayerViewDistances.remove(player.getUniqueId());
        player.setViewDistance(player.getWorld().getViewDistance());
    }

    public void resetAllViewDistances() {
        activeGlobalViewDistance = null;
        forcedPlayerViewDistances.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.setViewDistance(player.getWorld().getViewDistance());
        }
    }

    public boolean hasForcedDistance(UUID uuid) {
        return forcedPlayerViewDistances.containsKey(uuid) || activeGlobalViewDistance != null;
    }

    public Integer getForcedDistance(UUID uuid) {
        if (forcedPlayerViewDistances.containsKey(uuid)) {
            return forcedPlayerViewDistances.get(uuid);
        }
        return activeGlobalViewDistance;
    }

    public void applyViewDistanceOnJoin(Player player) {
        UUID uuid = player.getUniqueId();
        if (forcedPlayerViewDistances.containsKey(uuid)) {
            // A stored per-player value is reapplied as it is, without clamping again against the
            // world the player joins in, and it takes precedence over the global override.
            player.setViewDistance(forcedPlayerViewDistances.get(uuid));
        } else if (activeGlobalViewDistance != null && isApplyToNewPlayers()) {
            setPlayerViewDistance(player, activeGlobalViewDistance);
        }
    }
}
