// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.entity.CraftMobs;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.server.BroadcastMessageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The in-memory server: it keeps the state that the API exposes, plays the client's and the game's
 * part through the action methods below (join, chat, command, damage, click, ...), and hands every
 * line that a player or the console receives to a listener.
 */
public class CraftServer implements Server {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    static {
        ConfigurationSerialization.registerClass(ItemStack.class);
        ConfigurationSerialization.registerClass(PotionEffect.class);
        ConfigurationSerialization.registerClass(Location.class);
        ConfigurationSerialization.registerClass(org.bukkit.Color.class);
    }

    private final File root;
    private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, CraftPlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, String> known = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CraftPluginManager pluginManager = new CraftPluginManager(this);
    private final CraftScheduler scheduler = new CraftScheduler(this);
    private final CraftScoreboard scoreboard = new CraftScoreboard();
    private final ConsoleSender console = new ConsoleSender();
    private final List<Throwable> errors = new ArrayList<>();
    private final ExecutorService asyncEvents = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Async Event Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread = Thread.currentThread();
    private BiConsumer<String, String> output = (receiver, line) -> { };
    private boolean onlineMode;
    private int viewDistance = 10;

    public CraftServer(File root) {
        this.root = root;
        worlds.put("world", new CraftWorld(this, "world"));
        Bukkit.setServer(this);
    }

    /** Receives (receiver name, line) for everything a player or the console is sent. */
    public void setOutput(BiConsumer<String, String> output) {
        this.output = output;
    }

    public void setOnlineMode(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    // --- Plug-ins ---

    /** Loads a plug-in as a server does: plugin.yml from the loader, its main class, plugins/<name>/. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml found");
            }
            description = new PluginDescriptionFile(in);
        }
        Class<?> main = Class.forName(description.getMain(), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), loader);
        description.getCommands().forEach((name, settings) -> {
            Object usage = settings == null ? null : settings.get("usage");
            PluginCommand command = new PluginCommand(name, PluginDescriptionFile.aliasesOf(settings),
                    usage == null ? null : usage.toString(), plugin);
            commands.put(name.toLowerCase(), command);
            command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
        });
        plugins.add(plugin);
        pluginManager.addPlugin(plugin);
        plugin.onLoad();
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            log("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                reportError("Error occurred while enabling " + plugin.getName(), t);
                disable(plugin);
            }
        }
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            reportError("Error occurred while disabling " + plugin.getName(), t);
        }
        scheduler.cancelTasks(plugin);
    }

    /** Stops the server: plug-ins are disabled while the players are still online, then they leave. */
    public void shutdown() {
        for (JavaPlugin plugin : plugins) {
            log("Disabling " + plugin.getName());
            disable(plugin);
        }
        scheduler.shutdown();
        asyncEvents.shutdownNow();
        for (CraftPlayer player : new ArrayList<>(players.values())) {
            player.setOnline(false);
        }
        players.clear();
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    // --- Errors and output ---

    public void reportError(String context, Throwable t) {
        synchronized (errors) {
            errors.add(t);
        }
        java.io.StringWriter trace = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(trace));
        output.accept("console", "[SEVERE] " + context + "\n" + trace);
    }

    /** Exceptions that reached the server from plug-in code (events, commands, tasks). */
    public List<Throwable> getErrors() {
        synchronized (errors) {
            return new ArrayList<>(errors);
        }
    }

    public void log(String line) {
        output.accept("console", line);
    }

    public void deliver(CraftPlayer player, String line) {
        player.record(line);
        output.accept(player.getName(), line);
    }

    // --- Ticks ---

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            worlds.values().forEach(CraftWorld::tick);
            scheduler.tick();
        }
    }

    private void runAsync(Event event) {
        try {
            asyncEvents.submit(() -> pluginManager.callEvent(event)).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            reportError("Async event " + event.getEventName() + " failed", e);
        }
    }

    // --- Players ---

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A client logs in: AsyncPlayerPreLoginEvent off the main thread, then, unless refused, the
     * player joins. Returns null when the login is refused.
     */
    public CraftPlayer join(String name, String ip) throws Exception {
        InetAddress address = InetAddress.getByName(ip == null ? "127.0.0.1" : ip);
        UUID id = offlineUuid(name);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, address, id);
        runAsync(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            log(name + " (" + address.getHostAddress() + ") lost connection: " + login.getKickMessage());
            return null;
        }
        CraftPlayer existing = players.get(id);
        if (existing != null) {
            kick(existing, "You logged in from another location");
        }
        CraftWorld world = worlds.get("world");
        CraftPlayer player = new CraftPlayer(this, name, id, new InetSocketAddress(address, 50000 + players.size()),
                world.getSpawnLocation());
        player.setOp(ops.contains(id));
        players.put(id, player);
        world.addEntity(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, "§e" + name + " joined the game");
        pluginManager.callEvent(event);
        known.put(id, name);
        if (event.getJoinMessage() != null) {
            sendToAll(event.getJoinMessage());
        }
        return player;
    }

    public void quit(CraftPlayer player) {
        leave(player, "§e" + player.getName() + " left the game");
    }

    public void kick(CraftPlayer player, String reason) {
        // No PlayerKickEvent fires here, unlike Paper, where a kick first fires one that handlers
        // can cancel and that supplies the leave message.
        deliver(player, "[kicked] " + reason);
        leave(player, "§e" + player.getName() + " left the game");
    }

    // The quit event fires while the player is still online; then they are gone.
    private void leave(CraftPlayer player, String message) {
        if (!player.isOnline()) {
            return;
        }
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, message);
        pluginManager.callEvent(event);
        players.remove(player.getUniqueId());
        ((CraftWorld) player.getWorld()).removeEntity(player);
        player.setOnline(false);
        if (event.getQuitMessage() != null) {
            sendToAll(event.getQuitMessage());
        }
    }

    private void sendToAll(String message) {
        for (CraftPlayer player : players.values()) {
            player.sendMessage(message);
        }
        log(message);
    }

    public void setOpped(UUID id, boolean op) {
        if (op) {
            ops.add(id);
        } else {
            ops.remove(id);
        }
    }

    public boolean hasPlayedBefore(UUID id) {
        return known.containsKey(id);
    }

    /** Chat off the main thread: handlers may cancel it or narrow the recipients. */
    public void chat(CraftPlayer player, String message) {
        Set<Player> recipients = new LinkedHashSet<>(players.values());
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, recipients);
        runAsync(event);
        if (event.isCancelled()) {
            return;
        }
        // The line is always built as "<display name> message", so a format a handler sets on the
        // event is ignored here, while Paper builds the chat line from the event's format string.
        String line = "<" + player.getDisplayName() + "> " + event.getMessage();
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage(line);
        }
        log(line);
    }

    /** A line typed into the chat box that starts with '/'. */
    public void playerCommand(CraftPlayer player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        dispatchCommand(player, event.getMessage().substring(1));
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        // Only plug-in commands are looked up here, unlike Paper, whose command map also holds the
        // built-in server and vanilla commands, so any of those gets the unknown-command reply.
        Command command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            reportError("Unhandled exception executing command '" + parts[0] + "'", t);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** What Tab offers for a partly typed command line (the last word may be empty). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = text.split(" ", -1);
        Command command = getPluginCommand(parts[0]);
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public boolean hasDefaultPermission(String permission, boolean op) {
        // An op passes every check here, whereas in Bukkit an op lacks a permission declared with
        // default false or not op.
        if (op) {
            return true;
        }
        for (JavaPlugin plugin : plugins) {
            Map<String, Map<String, Object>> declared = plugin.getDescription().getPermissions();
            for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
                boolean grantedByDefault = entry.getValue() != null && isDefaultForNonOp(entry.getValue().get("default"));
                if (!grantedByDefault) {
                    continue;
                }
                if (entry.getKey().equals(permission)) {
                    return true;
                }
                Object children = entry.getValue().get("children");
                if (children instanceof Map<?, ?> map && Boolean.TRUE.equals(map.get(permission))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isDefaultForNonOp(Object value) {
        String text = String.valueOf(value).toLowerCase();
        return text.equals("true") || text.equals("not op") || text.equals("!op") || text.equals("notop");
    }

    // --- The game's part ---

    public void damage(Entity victim, double amount, Entity damager) {
        EntityDamageEvent event = damager == null
                ? new EntityDamageEvent(victim, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(damager, victim, damager instanceof Projectile
                        ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        pluginManager.callEvent(event);
        if (event.isCancelled() || !(victim instanceof CraftLivingEntity living)) {
            return;
        }
        living.setHealth(Math.max(0, living.getHealth() - event.getFinalDamage()));
    }

    // A player at 0 health dies: the death event sees the inventory still held, then it drops.
    public void handleDeath(CraftLivingEntity entity) {
        if (!(entity instanceof CraftPlayer player)) {
            entity.remove();
            return;
        }
        if (player.isDead()) {
            return;
        }
        player.setDead(true);
        PlayerDeathEvent event = new PlayerDeathEvent(player, player.getName() + " died");
        pluginManager.callEvent(event);
        if (event.getDeathMessage() != null) {
            sendToAll(event.getDeathMessage());
        }
        CraftWorld world = (CraftWorld) player.getWorld();
        // Drops come straight from the inventory, so a handler's edits to the event's drop list or
        // its keep-inventory and keep-level settings change nothing here, unlike Paper, which
        // honours them.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                world.addEntity(new CraftMobs.CraftItem(this, player.getLocation(), item));
            }
        }
        player.getInventory().clear();
        player.setLevel(0);
        player.setExp(0);
        player.setTotalExperience(0);
    }

    public void respawn(CraftPlayer player) {
        if (!player.isDead()) {
            return;
        }
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, worlds.get("world").getSpawnLocation());
        pluginManager.callEvent(event);
        player.setDead(false);
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(5);
        player.moveTo(event.getRespawnLocation());
    }

    /** The client walks: a cancelled move, or one set back, leaves the player at the event's answer. */
    public void move(CraftPlayer player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to.clone());
        pluginManager.callEvent(event);
        player.moveTo(event.isCancelled() ? event.getFrom() : event.getTo());
    }

    public boolean interact(CraftPlayer player) {
        PlayerInteractEvent event = new PlayerInteractEvent(player);
        pluginManager.callEvent(event);
        return !event.isCancelled();
    }

    public boolean interactEntity(CraftPlayer player, Entity entity) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, entity);
        pluginManager.callEvent(event);
        return !event.isCancelled();
    }

    /** A click in the open inventory; unless cancelled, the clicked stack is picked up. */
    public void click(CraftPlayer player, int rawSlot, ClickType type, int hotbarButton) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type, type == ClickType.NUMBER_KEY ? hotbarButton : -1);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && player.getOpenInventory() == view && rawSlot >= 0 && view.getItem(rawSlot) != null) {
            view.setItem(rawSlot, null);
        }
    }

    public boolean drag(CraftPlayer player, Set<Integer> rawSlots) {
        InventoryDragEvent event = new InventoryDragEvent(player.getOpenInventory(), rawSlots);
        pluginManager.callEvent(event);
        return !event.isCancelled();
    }

    /** A creature appearing by itself, which spawn rules may refuse. */
    public Entity spawnNatural(String kind, Location at) {
        return ((CraftWorld) at.getWorld()).spawn(at, CraftMobs.byName(kind), null,
                org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.NATURAL);
    }

    // --- Server API ---

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    @Override
    public double[] getTPS() {
        // Always three readings of 20.0 here, where Paper reports the measured average ticks per
        // second over the last one, five and fifteen minutes.
        return new double[] {20.0, 20.0, 20.0};
    }

    @Override
    public int getViewDistance() {
        return viewDistance;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        CraftPlayer online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (Map.Entry<UUID, String> entry : known.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                return new CraftOfflinePlayer(entry.getKey(), entry.getValue());
            }
        }
        return new CraftOfflinePlayer(offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        CraftPlayer online = players.get(id);
        return online != null ? online : new CraftOfflinePlayer(id, known.get(id));
    }

    @Override
    public CraftPlayer getPlayer(String name) {
        CraftPlayer exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase();
        CraftPlayer found = null;
        int best = Integer.MAX_VALUE;
        for (CraftPlayer player : players.values()) {
            String candidate = player.getName().toLowerCase();
            if (candidate.startsWith(lower) && candidate.length() - lower.length() < best) {
                found = player;
                best = candidate.length() - lower.length();
            }
        }
        return found;
    }

    @Override
    public CraftPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public CraftPlayer getPlayerExact(String name) {
        for (CraftPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public BlockData createBlockData(String data) {
        return CraftBlock.Data.parse(data);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 between 9 and 54, not " + size);
        }
        return new CraftInventory(holder, size, title == null ? "Chest" : LEGACY.serialize(title));
    }

    @Override
    public CraftPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboard;
    }

    @Override
    public int broadcastMessage(String message) {
        Set<CommandSender> recipients = new LinkedHashSet<>(players.values());
        recipients.add(console);
        BroadcastMessageEvent event = new BroadcastMessageEvent(Thread.currentThread() != mainThread, message, recipients);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return 0;
        }
        for (CommandSender recipient : event.getRecipients()) {
            recipient.sendMessage(event.getMessage());
        }
        return event.getRecipients().size();
    }

    public class ConsoleSender implements ConsoleCommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            output.accept("console", message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }

    public class CraftOfflinePlayer implements OfflinePlayer {
        private final UUID id;
        private final String name;

        CraftOfflinePlayer(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean hasPlayedBefore() {
            return known.containsKey(id);
        }

        @Override
        public boolean isOnline() {
            return players.containsKey(id);
        }

        @Override
        public Player getPlayer() {
            return players.get(id);
        }

        @Override
        public boolean isOp() {
            return ops.contains(id);
        }

        @Override
        public void setOp(boolean op) {
            setOpped(id, op);
            CraftPlayer online = players.get(id);
            if (online != null) {
                online.setOp(op);
            }
        }

        @Override
        public Map<String, Object> serialize() {
            return Map.of("UUID", id.toString());
        }
    }
}
