// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;

@SerializableAs("Location")
public class Location implements ConfigurationSerializable, Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public boolean equals(Object other) {
        // Coordinates compare with == here, so NaN never matches and 0.0 matches -0.0; Bukkit
        // compares their bit patterns.
        return other instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z
                && l.yaw == yaw && l.pitch == pitch;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return String.format("%s %.2f %.2f %.2f (yaw %.1f, pitch %.1f)", world == null ? "?" : world.getName(), x, y, z, yaw, pitch);
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        // A null world is written as a null entry here; Bukkit leaves the key out.
        map.put("world", world == null ? null : world.getName());
        map.put("x", x);
        map.put("y", y);
        map.put("z", z);
        map.put("yaw", (double) yaw);
        map.put("pitch", (double) pitch);
        return map;
    }

    public static Location deserialize(Map<String, Object> map) {
        // An unknown world name gives a null world here; Bukkit throws IllegalArgumentException.
        World world = map.get("world") == null ? null : Bukkit.getWorld((String) map.get("world"));
        return new Location(world, ((Number) map.get("x")).doubleValue(), ((Number) map.get("y")).doubleValue(),
                ((Number) map.get("z")).doubleValue(), ((Number) map.get("yaw")).floatValue(),
                ((Number) map.get("pitch")).floatValue());
    }
}
