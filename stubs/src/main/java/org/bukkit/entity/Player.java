// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.entity;

import java.net.InetSocketAddress;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.bukkit.projectiles.ProjectileSource;

public interface Player extends HumanEntity, OfflinePlayer, ProjectileSource {
    String getName();
    boolean isOnline();
    InetSocketAddress getAddress();
    boolean performCommand(String command);
    void kickPlayer(String reason);
    String getDisplayName();
    void setDisplayName(String name);
    String getPlayerListName();
    void setPlayerListName(String name);
    boolean canSee(Player player);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    void hideEntity(Plugin plugin, Entity entity);
    float getExhaustion();
    void setExhaustion(float value);
    float getSaturation();
    void setSaturation(float value);
    int getFoodLevel();
    void setFoodLevel(int value);
    float getExp();
    void setExp(float exp);
    int getLevel();
    void setLevel(int level);
    int getTotalExperience();
    void setTotalExperience(int exp);
    int getViewDistance();
    void setViewDistance(int distance);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void updateInventory();
}
