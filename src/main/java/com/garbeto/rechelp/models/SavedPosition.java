package com.garbeto.rechelp.models;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;

/**
 * A location stored by world name, so it can be saved and loaded while its world is not loaded.
 */
@SerializableAs("SavedPosition")
public class SavedPosition implements ConfigurationSerializable {
    private final String worldName;
    private final double x, y, z;
    private final float yaw, pitch;

    public SavedPosition(Location location) {
        // Throws if the location has no world.
        this(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    /**
     * Private, so instances come only from a live Location or from deserialize.
     */
    private SavedPosition(String worldName, double x, double y, double z, float yaw, float pitch) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /**
     * Returns null while the world is not loaded; callers test for it.
     */
    public Location toLocation() {
        // Looked up on every call, so a world loaded after this position was read still resolves.
        World world = Bukkit.getWorld(worldName);
        return world == null ? null : new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * These keys must match the ones deserialize reads; renaming one stops saved files from
     * loading.
     */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("world", worldName);
        map.put("x", x);
        map.put("y", y);
        map.put("z", z);
        // Stored as double because configuration files read decimals back as Double; deserialize
        // accepts any Number.
        map.put("yaw", (double) yaw);
        map.put("pitch", (double) pitch);
        return map;
    }

    /**
     * Does not look the world up, so positions in worlds that are not loaded still load.
     */
    @SuppressWarnings("unused")
    public static SavedPosition deserialize(Map<String, Object> map) {
        // A missing key fails on unboxing and a non-string world fails the cast; neither is
        // caught.
        String worldName = (String) map.get("world");
        double x = ((Number) map.get("x")).doubleValue();
        double y = ((Number) map.get("y")).doubleValue();
        double z = ((Number) map.get("z")).doubleValue();
        // The value began as a float, so float to double to float gives back the same number.
        float yaw = ((Number) map.get("yaw")).floatValue();
        float pitch = ((Number) map.get("pitch")).floatValue();
        return new SavedPosition(worldName, x, y, z, yaw, pitch);
    }
}
