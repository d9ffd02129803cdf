// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftMobs;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;

// A world with no terrain: blocks are air until set, and a chunk counts as loaded once it was asked
// for or holds an entity.
public class CraftWorld implements World {
    private static final CraftBlock.Data AIR = CraftBlock.Data.parse("air");

    private final CraftServer server;
    private final String name;
    private final List<CraftEntity> entities = new CopyOnWriteArrayList<>();
    private final Map<String, CraftBlock.Stored> blocks = new ConcurrentHashMap<>();
    private final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private long time;
    private boolean storm;
    private boolean thundering;
    private int weatherDuration;
    private int thunderDuration;
    private int clearWeatherDuration;
    private boolean pvp = true;

    public CraftWorld(CraftServer server, String name) {
        this.server = server;
        this.name = name;
        loadedChunks.add(key(0, 0));
    }

    public Location getSpawnLocation() {
        // Always the fixed point 0.5, 64, 0.5 here, where Paper returns the spawn stored in the
        // world's data.
        return new Location(this, 0.5, 64, 0.5);
    }

    // One tick of world time, as the daylight cycle allows.
    void tick() {
        if (getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE)) {
            time = (time + 1) % 24000;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void setTime(long time) {
        this.time = ((time % 24000) + 24000) % 24000;
    }

    @Override
    public boolean hasStorm() {
        return storm;
    }

    @Override
    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    @Override
    public void setWeatherDuration(int ticks) {
        this.weatherDuration = ticks;
    }

    @Override
    public void setThunderDuration(int ticks) {
        this.thunderDuration = ticks;
    }

    @Override
    public void setClearWeatherDuration(int ticks) {
        this.clearWeatherDuration = ticks;
    }

    public String describeWeather() {
        return (storm ? "storm" : "clear") + (thundering ? ", thunder" : "") + " (weather " + weatherDuration
                + "t, thunder " + thunderDuration + "t, clear " + clearWeatherDuration + "t)";
    }

    @Override
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return rule.getType().cast(gameRules.getOrDefault(rule, rule.getDefaultValue()));
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    @Override
    public boolean getPVP() {
        return pvp;
    }

    @Override
    public void setPVP(boolean pvp) {
        this.pvp = pvp;
    }

    @Override
    public int getViewDistance() {
        return server.getViewDistance();
    }

    @Override
    public int getMaxHeight() {
        // Both height limits are fixed here, while Paper takes them from the world's dimension;
        // the usual overworld limits match these two values.
        return 320;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    public void addEntity(CraftEntity entity) {
        entities.add(entity);
    }

    public void removeEntity(CraftEntity entity) {
        entities.remove(entity);
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (CraftEntity entity : entities) {
            if (type.isInstance(entity)) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        return spawn(location, type, function, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    // The function runs before the entity enters the world; a living one may then be refused by a
    // CreatureSpawnEvent handler.
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function,
                                      CreatureSpawnEvent.SpawnReason reason) {
        Location at = location.clone();
        at.setWorld(this);
        T entity = type.cast(CraftMobs.create(server, type, at));
        if (function != null) {
            function.accept(entity);
        }
        if (entity instanceof LivingEntity living) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, reason);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return entity;
            }
        }
        addEntity((CraftEntity) entity);
        return entity;
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    private Set<Long> chunksInUse() {
        Set<Long> keys = new LinkedHashSet<>(loadedChunks);
        for (CraftEntity entity : entities) {
            Location at = entity.getLocation();
            keys.add(key(at.getBlockX() >> 4, at.getBlockZ() >> 4));
        }
        return keys;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return chunksInUse().contains(key(x, z));
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        loadedChunks.add(key(x, z));
        return new CraftChunk(x, z);
    }

    @Override
    public Chunk[] getLoadedChunks() {
        List<Chunk> chunks = new ArrayList<>();
        for (long k : chunksInUse()) {
            chunks.add(new CraftChunk((int) (k >> 32), (int) k));
        }
        return chunks.toArray(new Chunk[0]);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        loadedChunks.add(key(x >> 4, z >> 4));
        return new CraftBlock(this, x, y, z);
    }

    public CraftBlock.Stored storedBlock(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new CraftBlock.Stored(AIR));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Every online player in this world hears the sound however far away, whereas Paper sends
        // it only to players within range of the location.
        for (org.bukkit.entity.Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                player.playSound(location, sound, volume, pitch);
            }
        }
    }

    public class CraftChunk implements Chunk {
        private final int x;
        private final int z;

        CraftChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public World getWorld() {
            return CraftWorld.this;
        }

        @Override
        public Entity[] getEntities() {
            List<Entity> inside = new ArrayList<>();
            for (CraftEntity entity : entities) {
                Location at = entity.getLocation();
                if (at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z) {
                    inside.add(entity);
                }
            }
            return inside.toArray(new Entity[0]);
        }
    }
}
