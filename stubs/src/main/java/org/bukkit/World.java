// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    String getName();
    long getTime();
    void setTime(long time);
    boolean hasStorm();
    void setStorm(boolean storm);
    boolean isThundering();
    void setThundering(boolean thundering);
    void setWeatherDuration(int ticks);
    void setThunderDuration(int ticks);
    void setClearWeatherDuration(int ticks);
    <T> T getGameRuleValue(GameRule<T> rule);
    <T> boolean setGameRule(GameRule<T> rule, T value);
    boolean getPVP();
    void setPVP(boolean pvp);
    int getViewDistance();
    int getMaxHeight();
    int getMinHeight();
    List<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
    boolean isChunkLoaded(int x, int z);
    Chunk getChunkAt(int x, int z);
    Chunk[] getLoadedChunks();
    Block getBlockAt(int x, int y, int z);
    void playSound(Location location, Sound sound, float volume, float pitch);
}
