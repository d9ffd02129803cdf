/*
 * Stores named locations under syt-locations in the main config as world name, coordinates, yaw
 * and pitch, with names lower-cased. Each write is saved at once, and getLocation returns null
 * when the entry, its world name or the loaded world is missing.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

public class SytLocationManager {

    private final RecHelp plugin;

    public SytLocationManager(RecHelp plugin) {
        this.plugin = plugin;
    }

    public void setLocation(String name, Location location) {
        String path = "syt-locations." + name.toLowerCase();
        // The location must have a world, whose name is stored.
        plugin.getConfig().set(path + ".world", location.getWorld().getName());
        plugin.getConfig().set(path + ".x", location.getX());
        plugin.getConfig().set(path + ".y", location.getY());
        plugin.getConfig().set(path + ".z", location.getZ());
        // Yaw and pitch are stored as doubles and cast back to float on read.
        plugin.getConfig().set(path + ".yaw", (double) location.getYaw());
        plugin.getConfig().set(path + ".pitch", (double) location.getPitch());
        plugin.saveConfig();
    }

    public Location getLocation(String name) {
        String path = "syt-locations." + name.toLowerCase();
        if (!plugin.getConfig().contains(path)) {
            return null;
        }

        String worldName = plugin.getConfig().getString(path + ".world");
        if (worldName == null)
            return null;

        World world = Bukkit.getWorld(worldName);
        // An entry whose world is not loaded yields null, though exists() still returns true.
        if (world == null)
            return null;

        // Missing coordinate keys read as 0.
        double x = plugin.getConfig().getDouble(path + ".x");
        double y = plugin.getConfig().getDouble(path + ".y");
        double z = plugin.getConfig().getDouble(path + ".z");
        float yaw = (float) plugin.getConfig().getDouble(path + ".yaw");
        float pitch = (float) plugin.getConfig().getDouble(path + ".pitch");

        return new Location(world, x, y, z, yaw, pitch);
    }

    public void deleteLocation(String name) {
        plugin.getConfig().set("syt-locations." + name.toLowerCase(), null);
        plugin.saveConfig();
    }

    public boolean exists(String name) {
        return plugin.getConfig().contains("syt-locations." + name.toLowerCase());
    }

    public List<String> getLocationNames() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("syt-locations");
        if (section == null) {
            return new ArrayList<>();
        }
        // Keys are listed as stored; setLocation always writes them lower-cased.
        List<String> list = new ArrayList<>(section.getKeys(false));
        java.util.Collections.sort(list);
        return list;
    }
}
