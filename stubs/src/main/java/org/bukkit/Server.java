// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    List<World> getWorlds();
    World getWorld(String name);
    boolean getOnlineMode();
    double[] getTPS();
    int getViewDistance();
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    BlockData createBlockData(String data);
    ConsoleCommandSender getConsoleSender();
    Inventory createInventory(InventoryHolder holder, int size, Component title);
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ScoreboardManager getScoreboardManager();
    int broadcastMessage(String message);
    PluginCommand getPluginCommand(String name);
}
