// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit.entity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.PlayerHandle;
import org.bukkit.EntityEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.inventory.CraftPlayerInventory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public class CraftPlayer extends CraftLivingEntity implements Player {
    private final String name;
    private final InetSocketAddress address;
    private final CraftPlayerInventory inventory = new CraftPlayerInventory(this);
    private final InventoryView craftingView;
    private InventoryView openView;
    private final Map<UUID, Set<Plugin>> hiddenPlayers = new HashMap<>();
    private final Set<UUID> hiddenEntities = new HashSet<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    // Tab-list entries that packets added for this client, beside the online players.
    private final Map<UUID, String> extraTabEntries = new LinkedHashMap<>();
    // The server-side player whose connection applies those packets to extraTabEntries.
    private final PlayerHandle handle = new PlayerHandle(extraTabEntries);
    private boolean online = true;
    private boolean op;
    private boolean dead;
    private String displayName;
    private String playerListName;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float saturation = 5;
    private float exhaustion;
    private int level;
    private float exp;
    private int totalExperience;
    private int viewDistance;

    public CraftPlayer(CraftServer server, String name, UUID uniqueId, InetSocketAddress address, Location location) {
        super(server, "player", location, 20);
        this.name = name;
        this.uniqueId = uniqueId;
        this.address = address;
        this.displayName = name;
        this.playerListName = name;
        this.viewDistance = server.getViewDistance();
        this.craftingView = new CraftInventoryView(new CraftInventory(this, 5, "Crafting"), inventory, this, "Crafting");
        this.openView = craftingView;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        server.deliver(this, message);
    }

    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void record(String line) {
        synchronized (received) {
            received.add(line);
        }
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.hasDefaultPermission(permission, op);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
        server.setOpped(uniqueId, op);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.hasPlayedBefore(uniqueId);
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public Map<String, Object> serialize() {
        return Map.of("UUID", uniqueId.toString());
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void kickPlayer(String reason) {
        server.kick(this, reason);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null ? this.name : name;
    }

    @Override
    public String getPlayerListName() {
        return playerListName;
    }

    @Override
    public void setPlayerListName(String name) {
        this.playerListName = name == null ? this.name : name;
    }

    public Map<UUID, String> getExtraTabEntries() {
        return extraTabEntries;
    }

    public PlayerHandle getHandle() {
        return handle;
    }

    // What this client shows in its tab list: the online players' list names, then packet entries.
    public List<String> getTabList() {
        List<String> list = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            list.add(player.getPlayerListName());
        }
        synchronized (extraTabEntries) {
            list.addAll(extraTabEntries.values());
        }
        return list;
    }

    @Override
    public boolean canSee(Player player) {
        Set<Plugin> hiders = hiddenPlayers.get(player.getUniqueId());
        return hiders == null || hiders.isEmpty();
    }

    public boolean canSee(Entity entity) {
        return entity instanceof Player p ? canSee(p) : !hiddenEntities.contains(entity.getUniqueId());
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        if (player != this) {
            hiddenPlayers.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(plugin);
        }
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        Set<Plugin> hiders = hiddenPlayers.get(player.getUniqueId());
        if (hiders != null) {
            hiders.remove(plugin);
        }
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        if (entity instanceof Player p) {
            hidePlayer(plugin, p);
        } else {
            // The hiding plugin is not recorded for a non-player entity, while the real server
            // tracks which plugins hid it.
            hiddenEntities.add(entity.getUniqueId());
        }
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    public void setDead(boolean dead) {
        this.dead = dead;
    }

    // A plug-in's teleport fires PlayerTeleportEvent; a handler may cancel it or change where it goes.
    // As on the real server, a player that others ride is refused before the event.
    @Override
    public boolean teleport(Location target) {
        // As in CraftEntity, a player who is riding is moved without being dismounted first,
        // unlike the real teleport.
        if (!getPassengers().isEmpty()) {
            return false;
        }
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), target.clone(),
                PlayerTeleportEvent.TeleportCause.PLUGIN);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        World from = getWorld();
        moveTo(event.getTo());
        if (from != getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        }
        return true;
    }

    @Override
    public float getExhaustion() {
        return exhaustion;
    }

    @Override
    public void setExhaustion(float value) {
        this.exhaustion = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        this.saturation = value;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        this.foodLevel = value;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getTotalExperience() {
        return totalExperience;
    }

    @Override
    public void setTotalExperience(int exp) {
        this.totalExperience = exp;
    }

    @Override
    public int getViewDistance() {
        return viewDistance;
    }

    @Override
    public void setViewDistance(int distance) {
        if (distance < 2 || distance > 32) {
            throw new IllegalArgumentException("View distance " + distance + " is out of range (2-32)");
        }
        this.viewDistance = distance;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Nothing is played: the sound is only recorded as a text line through the server, and the
        // location, volume and pitch are ignored.
        server.deliver(this, "[sound] " + sound.name());
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The title is recorded as a text line, and the fade and stay times are ignored.
        server.deliver(this, "[title] " + (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public void playEffect(EntityEffect effect) {
        server.deliver(this, "[effect] " + effect);
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    public boolean hasGuiOpen() {
        return openView != craftingView;
    }

    // Opening an inventory over another one closes the old one first, as a client does.
    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired, so a handler cannot cancel the opening as it can on the
        // real server.
        closeInventory();
        String title = inventory instanceof CraftInventory ci ? ci.getTitle() : "";
        openView = new CraftInventoryView(inventory, this.inventory, this, title);
        return openView;
    }

    @Override
    public void closeInventory() {
        if (openView == craftingView) {
            return;
        }
        InventoryView closing = openView;
        openView = craftingView;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }

    @Override
    public String toString() {
        return name;
    }
}
