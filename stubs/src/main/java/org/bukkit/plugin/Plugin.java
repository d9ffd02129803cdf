// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    FileConfiguration getConfig();
    void saveConfig();
    void saveDefaultConfig();
    void reloadConfig();
    InputStream getResource(String name);
    Server getServer();
    Logger getLogger();
    boolean isEnabled();
    void onLoad();
    void onEnable();
    void onDisable();
}
