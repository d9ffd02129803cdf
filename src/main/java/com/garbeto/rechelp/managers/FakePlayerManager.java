/*
 * Keeps a configurable number of made-up player names in every online player's tab list by
 * building Minecraft's player-info packets through reflection and writing them straight to each
 * player's connection. Its state is an ordered list of active names, a UUID set and a ping cache,
 * all tied together by a UUID derived from "fakeplayer:" plus the name, so any method can
 * recompute a fake's UUID from its name alone. updateFakePlayers reconciles the list size with the
 * configured count by adding shuffled unused names or dropping the oldest ones, and each change
 * goes out to all online players as an add or remove packet. A join evicts any fake whose name the
 * newcomer takes, then resends the whole list to that player after a short delay. The enabled flag
 * and count are read from and written back to the plugin config, and cleanup withdraws every fake
 * from clients before clearing the state.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.models.FakeNameDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Acts as a Bukkit listener so the join event can resync the newcomer. The synchronized methods
 * share one lock over the flag, the count and the three collections below.
 */
public class FakePlayerManager implements Listener {

    /**
     * Used for the config, the logger, scheduling tasks and as the owner passed to the scheduler.
     */
    private final RecHelp plugin;
    /**
     * Mirrors "fake-population.enabled" in the config. The setters change both together.
     */
    private boolean enabled;
    /**
     * Target number of fakes, mirroring "fake-population.count". Nothing here rejects zero or
     * negative values.
     */
    private int count;
    
    // Names of the currently shown fake players
    private final List<String> activeFakeNames = new ArrayList<>();
    
    // UUIDs of our currently active fakes
    private final Set<UUID> activeFakeUuids = new HashSet<>();

    // Cached fake pings (UUID -> latency in ms) to keep pings consistent over time
    private final Map<UUID, Integer> fakePingCache = new HashMap<>();

    /**
     * Draws a latency once per fake so the tab list shows a spread of signal bars. Each bucket is
     * an inclusive range, so neighbouring buckets share their edge value. For example, r = 0.80 is
     * at least 0.75 and below 0.95, so the Fair branch is taken, and a second draw of 0.5 gives
     * 120 + (int)(30.5) = 150 ms.
     */
    private int generateRealisticPing() {
        // Weighted random ping generation:
        // 40% Excellent: 20ms - 60ms
        // 35% Good: 60ms - 120ms
        // 20% Fair: 120ms - 180ms
        // 5% Poor: 180ms - 300ms
        double r = Math.random();
        // The thresholds are cumulative: 0.40, then 0.40 + 0.35 = 0.75, then 0.75 + 0.20 = 0.95.
        // The remaining 0.05 falls through to Poor.
        if (r < 0.40) {
            // Excellent
            return 20 + (int)(Math.random() * 41);
        } else if (r < 0.75) {
            // Good
            return 60 + (int)(Math.random() * 61);
        } else if (r < 0.95) {
            // Fair
            return 120 + (int)(Math.random() * 61);
        } else {
            // Poor
            return 180 + (int)(Math.random() * 121);
        }
    }

    /**
     * Only reads settings here. The first population is deferred to a scheduled task so the plugin
     * and the server have finished starting before packets are built.
     */
    public FakePlayerManager(RecHelp plugin) {
        this.plugin = plugin;
        // Must run before the scheduled task is queued, because the task reads enabled.
        loadConfigSettings();
        
        // Populate the tab list once, shortly after everything is loaded
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // enabled is read when the task runs, 40 ticks later, not at construction. If a
            // command disabled the feature in between, nothing is sent.
            if (enabled) {
                updateFakePlayers();
            }
        }, 40L);
    }

    private void loadConfigSettings() {
        // A missing key defaults to off, so nothing appears until the feature is switched on.
        this.enabled = plugin.getConfig().getBoolean("fake-population.enabled", false);
        // A missing key defaults to 50 fakes.
        this.count = plugin.getConfig().getInt("fake-population.count", 50);
    }

    public synchronized boolean isFakeEnabled() {
        return enabled;
    }

    public synchronized int getFakeCount() {
        return count;
    }

    /**
     * Persists the new flag before acting on it, so a restart keeps the same state. Enabling fills
     * the list up to count, and disabling sends a removal for every active fake and empties all
     * three collections.
     */
    public synchronized void setFakeEnabled(boolean enabled) {
        this.enabled = enabled;
        plugin.getConfig().set("fake-population.enabled", enabled);
        // Writes the whole plugin config file to disk on every toggle.
        plugin.saveConfig();
        if (enabled) {
            plugin.getLogger().info("[FakeSystem] Enabled");
            updateFakePlayers();
        } else {
            plugin.getLogger().info("[FakeSystem] Disabled");
            cleanup();
        }
    }

    /**
     * Stores and persists the new target, then reconciles at once. A negative value behaves like
     * zero: with 10 active and a count of -5, updateFakePlayers asks to remove 15, and the removal
     * loop stops when the list runs out after 10.
     */
    public synchronized void setFakeCount(int count) {
        this.count = count;
        plugin.getConfig().set("fake-population.count", count);
        plugin.saveConfig();
        // The message is logged on every call, whether the list then grows, shrinks or stays the
        // same size.
        plugin.getLogger().info("[FakeSystem] Generated " + count + " fake names");
        updateFakePlayers();
    }

    /**
     * Central reconcile step, used by the setters and the startup task. It changes only the
     * difference between the current and target sizes, so fakes already shown keep their names and
     * pings. For example, 50 active with a target of 30 removes 20, and a target of 70 adds 20, or
     * fewer if unused names run out.
     */
    public synchronized void updateFakePlayers() {
        // When disabled, this clears any leftovers instead of only returning, so a disabled
        // manager ends with empty state and clients are told to drop the fakes.
        if (!enabled) {
            cleanup();
            return;
        }

        int currentSize = activeFakeNames.size();
        if (currentSize < count) {
            addMoreFakePlayers(count - currentSize);
        } else if (currentSize > count) {
            removeFakePlayers(currentSize - count);
        }
    }

    /**
     * Chooses up to amountNeeded unused names from FakeNameDatabase.NAMES, registers them in all
     * three collections, and broadcasts only the new entries. Fakes that already exist are not
     * resent.
     */
    private void addMoreFakePlayers(int amountNeeded) {
        // Fetch currently active real player names to avoid collision
        Set<String> realOnlineNames = new HashSet<>();
        // Real names are lowercased so a database name that differs from an online player's name
        // only in case is still skipped.
        for (Player p : Bukkit.getOnlinePlayers()) {
            realOnlineNames.add(p.getName().toLowerCase());
        }

        // Filter out names already present real players or already added to fakes
        List<String> availableNames = new ArrayList<>();
        for (String name : FakeNameDatabase.NAMES) {
            // The check against existing fakes is an exact, case-sensitive contains on the list.
            // The cost of each check grows with the number of active fakes.
            if (!realOnlineNames.contains(name.toLowerCase()) && !activeFakeNames.contains(name)) {
                availableNames.add(name);
            }
        }

        // Warns only when not even one name is left. If fewer names remain than were asked for,
        // all remaining names are added without a warning.
        if (availableNames.isEmpty()) {
            plugin.getLogger().warning("No more unique fake names available!");
            return;
        }

        // Shuffle so we pick random names each time
        Collections.shuffle(availableNames);
        
        // Collects just this batch, so the packet carries only newly added fakes.
        List<FakeEntry> addedEntries = new ArrayList<>();
        int added = 0;
        for (String name : availableNames) {
            // The break lets the loop stop after amountNeeded names even though the shuffled list
            // may hold many more.
            if (added >= amountNeeded) {
                break;
            }
            // Appending at the end keeps the list in insertion order, which removeFakePlayers
            // relies on to drop the oldest fakes first.
            activeFakeNames.add(name);
            // Generate UUID deterministically so the same name has the same UUID every time it's used!
            UUID fakeUuid = UUID.nameUUIDFromBytes(("fakeplayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            activeFakeUuids.add(fakeUuid);
            
            int ping = generateRealisticPing();
            // The ping is fixed here and reused when the list is resent to joining players, so a
            // fake's latency stays the same for as long as it is active.
            fakePingCache.put(fakeUuid, ping);
            
            addedEntries.add(new FakeEntry(fakeUuid, name, ping));
            added++;
        }

        if (!addedEntries.isEmpty()) {
            // Send packets to all online real players
            sendPlayerInfoPacket(new ArrayList<>(Bukkit.getOnlinePlayers()), "ADD_PLAYER", addedEntries);
        }
    }

    /**
     * Removes from the head of the list, so the fakes added earliest go first. Each removed name's
     * UUID is recomputed and dropped from the set and the ping cache, then one removal packet
     * carrying all of those UUIDs goes to every online player.
     */
    private void removeFakePlayers(int amountToRemove) {
        if (activeFakeNames.isEmpty()) return;
        
        List<UUID> removedUuids = new ArrayList<>();
        // Removing through the iterator avoids a ConcurrentModificationException while the list is
        // being walked.
        Iterator<String> it = activeFakeNames.iterator();
        int removed = 0;
        // Both conditions are needed: amountToRemove may exceed the list size, as with a negative
        // count.
        while (it.hasNext() && removed < amountToRemove) {
            String name = it.next();
            it.remove();
            UUID uuid = UUID.nameUUIDFromBytes(("fakeplayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            activeFakeUuids.remove(uuid);
            fakePingCache.remove(uuid);
            removedUuids.add(uuid);
            removed++;
        }

        if (!removedUuids.isEmpty()) {
            sendPlayerRemovePacket(new ArrayList<>(Bukkit.getOnlinePlayers()), removedUuids);
        }
    }

    // Utility class to hold packet parameters
    private static class FakeEntry {
        /**
         * Stable UUID derived from the name, used as the profile id on the client.
         */
        final UUID uuid;
        /**
         * Shown both as the profile name and as the literal display name.
         */
        final String name;
        /**
         * Latency in milliseconds, taken from the ping cache.
         */
        final int ping;
        FakeEntry(UUID uuid, String name, int ping) {
            this.uuid = uuid;
            this.name = name;
            this.ping = ping;
        }
    }

    // --- Reflection-based NMS packet sending ---

    private void sendPlayerInfoPacket(List<Player> targetPlayers, String actionName, List<FakeEntry> fakeEntries) {
        // An empty target or entry list returns before any reflection, so no classes are loaded
        // and nothing is logged.
        if (targetPlayers.isEmpty() || fakeEntries.isEmpty()) return;
        if (actionName.equals("ADD_PLAYER")) {
            plugin.getLogger().info("[FakeSystem] Sending fake players to TAB...");
        }
        try {
            // Audit logging whenever the whole fake list is being added
            if (this.activeFakeNames.size() == fakeEntries.size() && actionName.equals("ADD_PLAYER")) {
                dumpNmsInfo();
            }

            // These names are resolved by Class.forName at run time. If a class is absent,
            // ClassNotFoundException lands in the generic catch at the end, and nothing is sent.
            Class<?> packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket");
            Class<?> actionEnum = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket$Action");
            Class<?> entryClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket$Entry");
            Class<?> gameTypeClass = Class.forName("net.minecraft.world.level.GameType");
            Class<?> chatComponentClass = Class.forName("net.minecraft.network.chat.Component");

            // 1. Determine EnumSet<Action>
            java.util.EnumSet<?> actions;
            // Adding a player takes five actions in one packet, so the client gets the profile,
            // the listed flag, latency, game mode and display name together. With ADD_PLAYER
            // alone, the other fields would not be applied.
            if (actionName.equals("ADD_PLAYER")) {
                // format fully for vanilla TAB parsing
                Object actionAddPlayer = Enum.valueOf((Class<Enum>) actionEnum, "ADD_PLAYER");
                Object actionUpdateListed = Enum.valueOf((Class<Enum>) actionEnum, "UPDATE_LISTED");
                Object actionUpdateLatency = Enum.valueOf((Class<Enum>) actionEnum, "UPDATE_LATENCY");
                Object actionUpdateGameMode = Enum.valueOf((Class<Enum>) actionEnum, "UPDATE_GAME_MODE");
                Object actionUpdateDisplayName = Enum.valueOf((Class<Enum>) actionEnum, "UPDATE_DISPLAY_NAME");
                
                actions = java.util.EnumSet.of(
                    (Enum) actionAddPlayer,
                    (Enum) actionUpdateListed,
                    (Enum) actionUpdateLatency,
                    (Enum) actionUpdateGameMode,
                    (Enum) actionUpdateDisplayName
                );
            } else {
                // Any other action name must match an enum constant exactly. Otherwise
                // Enum.valueOf throws IllegalArgumentException, which aborts the send through the
                // outer catch.
                Object actionValue = Enum.valueOf((Class<Enum>) actionEnum, actionName);
                actions = java.util.EnumSet.of((Enum) actionValue);
            }

            // SURVIVAL GameType constant
            Object gameModeObj = Enum.valueOf((Class<Enum>) gameTypeClass, "SURVIVAL");

            // Component display name constant using literal(String)
            Method componentLiteral = chatComponentClass.getMethod("literal", String.class);

            // 2. Build the list of Entry objects
            List<Object> entryList = new ArrayList<>();
            Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
            // getConstructor finds only a public constructor taking exactly (UUID, String).
            Constructor<?> gameProfileCtor = gameProfileClass.getConstructor(UUID.class, String.class);

            // For each fake entry, we construct a profile and then create an Entry record
            // The record constructor requires accessing record components
            java.lang.reflect.RecordComponent[] components = entryClass.getRecordComponents();
            if (components == null || components.length == 0) {
                plugin.getLogger().severe("[FakeSystem] ERROR: ClientboundPlayerInfoUpdatePacket$Entry has no record components!");
                return;
            }
            
            // A record's canonical constructor takes its components in declaration order.
            // Collecting their types in that order lets getDeclaredConstructor find it without
            // naming the types.
            Class<?>[] componentTypes = new Class<?>[components.length];
            for (int i = 0; i < components.length; i++) {
                componentTypes[i] = components[i].getType();
            }
            Constructor<?> entryCtor = entryClass.getDeclaredConstructor(componentTypes);
            // The constructor may not be public, so access is opened before newInstance.
            entryCtor.setAccessible(true);

            for (FakeEntry fe : fakeEntries) {
                Object gameProfile = gameProfileCtor.newInstance(fe.uuid, fe.name);
                Object chatComponent = componentLiteral.invoke(null, fe.name);

                // Construct arguments for Entry matching sequence of record components:
                // 1. UUID profileId
                // 2. GameProfile profile
                // 3. boolean listed
                // 4. int latency
                // 5. GameType gameMode
                // 6. Component displayName
                // 7. int listOrder
                Object[] entryArgs = new Object[components.length];

                // Each component is filled by the first branch that matches its name or type, so
                // the order of the branches decides ambiguous cases. For example, any boolean
                // component gets true and any UUID-typed component gets the fake's UUID. With the
                // seven components listed above, index 3, "latency", receives the ping, and index
                // 6, "listOrder", receives 0.
                for (int i = 0; i < components.length; i++) {
                    String compName = components[i].getName();
                    Class<?> compType = components[i].getType();
                    
                    if (compName.equals("profileId") || compType == UUID.class) {
                        entryArgs[i] = fe.uuid;
                    } else if (compName.equals("profile") || compType.getName().equals("com.mojang.authlib.GameProfile")) {
                        entryArgs[i] = gameProfile;
                    } else if (compName.equals("listed") || compType == boolean.class || compType == Boolean.class) {
                        entryArgs[i] = true; // Listed in player list
                    } else if (compName.equals("latency") || i == 3) {
                        entryArgs[i] = fe.ping;
                    } else if (compName.equals("gameMode") || compType.getName().endsWith("GameType")) {
                        entryArgs[i] = gameModeObj;
                    } else if (compName.equals("displayName") || compType.getName().endsWith("Component")) {
                        entryArgs[i] = chatComponent;
                    } else if (compName.equals("listOrder") || i == 6) {
                        entryArgs[i] = 0; // Default order
                    } else {
                        // fallback for others
                        if (compType.isPrimitive()) {
                            if (compType == boolean.class) entryArgs[i] = false;
                            else if (compType == int.class || compType == byte.class || compType == short.class || compType == char.class) entryArgs[i] = 0;
                            else if (compType == long.class) entryArgs[i] = 0L;
                            else if (compType == float.class) entryArgs[i] = 0.0f;
                            else if (compType == double.class) entryArgs[i] = 0.0d;
                        } else {
                            entryArgs[i] = null;
                        }
                    }
                }

                // If an argument cannot be converted to its parameter type, newInstance throws
                // IllegalArgumentException. This lands in the outer catch and abandons the whole
                // packet.
                Object entryInstance = entryCtor.newInstance(entryArgs);
                entryList.add(entryInstance);
            }

            // 3. Create the ClientboundPlayerInfoUpdatePacket instance
            // Retrieve constructor taking (EnumSet, List), falling back to (EnumSet, Collection)
            Constructor<?> packetCtor = null;
            // getConstructor needs a public constructor whose parameter types match exactly, so a
            // (EnumSet, List) signature and a (EnumSet, Collection) signature are tried
            // separately.
            try {
                packetCtor = packetClass.getConstructor(java.util.EnumSet.class, List.class);
            } catch (NoSuchMethodException e) {
                try {
                    packetCtor = packetClass.getConstructor(java.util.EnumSet.class, Collection.class);
                } catch (NoSuchMethodException e2) {
                    plugin.getLogger().warning("[FakeSystem] Packet constructor (EnumSet, List/Collection) not found. Scanning constructors...");
                    for (Constructor<?> c : packetClass.getDeclaredConstructors()) {
                        plugin.getLogger().warning("[FakeSystem]   Constructor found: " + c.toString());
                    }
                    // The declared constructors are logged for diagnosis, and then the error is
                    // rethrown so the outer catch ends the send.
                    throw e2;
                }
            }

            // Built once and reused for every target, since it holds no per-recipient data.
            Object infoPacket = packetCtor.newInstance(actions, entryList);

            // 4. Send this packet to all target players
            int successfullySent = 0;
            // Each player gets their own try block, so a failure for one player does not stop
            // delivery to the others. Players who went offline after the list was copied are
            // skipped.
            for (Player p : targetPlayers) {
                if (!p.isOnline()) continue;
                try {
                    // Find the CraftPlayer class by walking up superclasses, else use the player's own class
                    Class<?> clazz = p.getClass();
                    Class<?> craftPlayerClass = null;
                    while (clazz != null) {
                        if (clazz.getName().endsWith(".CraftPlayer")) {
                            craftPlayerClass = clazz;
                            break;
                        }
                        clazz = clazz.getSuperclass();
                    }
                    if (craftPlayerClass == null) {
                        craftPlayerClass = p.getClass();
                    }

                    // getHandle returns the server-side player object that holds the network
                    // connection.
                    Object nmsPlayer = craftPlayerClass.getMethod("getHandle").invoke(p);

                    // Find the "connection" field in the NMS player hierarchy
                    Field connectionField = null;
                    Class<?> nmsClazz = nmsPlayer.getClass();
                    // getDeclaredField searches only one class, so the loop climbs superclasses
                    // until a class declares a field named "connection" or the hierarchy ends.
                    while (nmsClazz != null && connectionField == null) {
                        try {
                            connectionField = nmsClazz.getDeclaredField("connection");
                        } catch (NoSuchFieldException ex) {
                            nmsClazz = nmsClazz.getSuperclass();
                        }
                    }

                    if (connectionField == null) {
                        plugin.getLogger().warning("[FakeSystem] 'connection' field not found. Scanning fields...");
                        for (Field f : nmsPlayer.getClass().getDeclaredFields()) {
                            plugin.getLogger().warning("[FakeSystem]   Field candidate: " + f.getName() + " (Type: " + f.getType().getName() + ")");
                        }
                        // The candidate fields are logged first, then this exception sends the
                        // player to the generic per-player catch.
                        throw new NoSuchFieldException("connection");
                    }

                    connectionField.setAccessible(true);
                    Object connection = connectionField.get(nmsPlayer);
                    // A null connection skips only this player, with a warning.
                    if (connection == null) {
                        plugin.getLogger().warning("[FakeSystem] Player connection is null for " + p.getName());
                        continue;
                    }

                    // Send packet via connection.send(Packet) method
                    Method sendMethod = null;
                    Class<?> connClazz = connection.getClass();
                    // The method is looked up with the exact parameter type Packet. A "send"
                    // overload with other parameters does not match, so the search climbs
                    // superclasses.
                    while (connClazz != null && sendMethod == null) {
                        try {
                            sendMethod = connClazz.getDeclaredMethod("send", Class.forName("net.minecraft.network.protocol.Packet"));
                        } catch (NoSuchMethodException ex) {
                            connClazz = connClazz.getSuperclass();
                        }
                    }

                    if (sendMethod == null) {
                        // Scan connection methods if method "send" not found
                        plugin.getLogger().warning("[FakeSystem] 'send(Packet)' method not found. Scanning methods...");
                        for (Method m : connection.getClass().getDeclaredMethods()) {
                            plugin.getLogger().warning("[FakeSystem]   Method candidate: " + m.getName() + " with params: " + java.util.Arrays.toString(m.getParameterTypes()));
                        }
                        throw new NoSuchMethodException("send");
                    }

                    // The method can be declared non-public, so access is opened before the call.
                    sendMethod.setAccessible(true);
                    sendMethod.invoke(connection, infoPacket);
                    successfullySent++;
                } catch (java.lang.reflect.InvocationTargetException e) {
                    plugin.getLogger().severe("[FakeSystem] ERROR: Reflection failure sending packet (InvocationTargetException) to " + p.getName());
                    Throwable cause = e.getCause();
                    plugin.getLogger().severe("[FakeSystem] -> Root Cause: " + (cause != null ? cause.toString() : "null"));
                    if (cause != null) {
                        java.io.StringWriter sw = new java.io.StringWriter();
                        cause.printStackTrace(new java.io.PrintWriter(sw));
                        plugin.getLogger().severe("[FakeSystem] Root Cause StackTrace:\n" + sw.toString());
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("[FakeSystem] ERROR: Reflection failure sending packet to " + p.getName());
                    java.io.StringWriter sw = new java.io.StringWriter();
                    e.printStackTrace(new java.io.PrintWriter(sw));
                    plugin.getLogger().severe("[FakeSystem] StackTrace:\n" + sw.toString());
                }
            }
            // Logged after the loop whatever the per-player results were. The figure is the number
            // of entries, not the number of recipients.
            if (actionName.equals("ADD_PLAYER")) {
                plugin.getLogger().info("[FakeSystem] Successfully added " + fakeEntries.size() + " fake players to TAB");
            }

        } catch (java.lang.reflect.InvocationTargetException e) {
            plugin.getLogger().severe("[FakeSystem] ERROR: Reflection failure building packet (InvocationTargetException)");
            Throwable cause = e.getCause();
            plugin.getLogger().severe("[FakeSystem] -> Root Cause: " + (cause != null ? cause.toString() : "null"));
            if (cause != null) {
                java.io.StringWriter sw = new java.io.StringWriter();
                cause.printStackTrace(new java.io.PrintWriter(sw));
                plugin.getLogger().severe("[FakeSystem] Root Cause StackTrace:\n" + sw.toString());
            }
        } catch (Exception e) {
            plugin.getLogger().severe("[FakeSystem] ERROR: Reflection failure building packet");
            java.io.StringWriter sw = new java.io.StringWriter();
            e.printStackTrace(new java.io.PrintWriter(sw));
            plugin.getLogger().severe("[FakeSystem] StackTrace:\n" + sw.toString());
        }
    }

    /**
     * Tells clients to drop the given UUIDs from their tab list. It uses the same handle,
     * connection and send lookup as sendPlayerInfoPacket, but without the diagnostic scans.
     */
    private void sendPlayerRemovePacket(List<Player> targetPlayers, List<UUID> uuids) {
        // Empty inputs return early, so no packet is built for nothing.
        if (targetPlayers.isEmpty() || uuids.isEmpty()) return;
        try {
            Class<?> removePacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket");
            // Requires a public constructor taking exactly a List. The UUID list is passed as it
            // is.
            Constructor<?> removePacketCtor = removePacketClass.getConstructor(List.class);

            Object removePacket = removePacketCtor.newInstance(uuids);

            int successfullySent = 0;
            // Each player again gets their own try block, so one bad connection does not block the
            // removal for everyone else.
            for (Player p : targetPlayers) {
                if (!p.isOnline()) continue;
                try {
                    // Find the CraftPlayer class by walking up superclasses, else use the player's own class
                    Class<?> clazz = p.getClass();
                    Class<?> craftPlayerClass = null;
                    while (clazz != null) {
                        if (clazz.getName().endsWith(".CraftPlayer")) {
                            craftPlayerClass = clazz;
                            break;
                        }
                        clazz = clazz.getSuperclass();
                    }
                    if (craftPlayerClass == null) {
                        craftPlayerClass = p.getClass();
                    }

                    Object nmsPlayer = craftPlayerClass.getMethod("getHandle").invoke(p);

                    Field connectionField = null;
                    Class<?> nmsClazz = nmsPlayer.getClass();
                    while (nmsClazz != null && connectionField == null) {
                        try {
                            connectionField = nmsClazz.getDeclaredField("connection");
                        } catch (NoSuchFieldException ex) {
                            nmsClazz = nmsClazz.getSuperclass();
                        }
                    }
                    
                    if (connectionField == null) {
                        throw new NoSuchFieldException("connection");
                    }
                    connectionField.setAccessible(true);
                    Object connection = connectionField.get(nmsPlayer);
                    // Unlike the add path, a null connection is skipped without any log line.
                    if (connection == null) continue;

                    Method sendMethod = null;
                    Class<?> connClazz = connection.getClass();
                    while (connClazz != null && sendMethod == null) {
                        try {
                            sendMethod = connClazz.getDeclaredMethod("send", Class.forName("net.minecraft.network.protocol.Packet"));
                        } catch (NoSuchMethodException ex) {
                            connClazz = connClazz.getSuperclass();
                        }
                    }
                    
                    if (sendMethod == null) {
                        throw new NoSuchMethodException("send");
                    }
                    sendMethod.setAccessible(true);
                    sendMethod.invoke(connection, removePacket);
                    successfullySent++;
                } catch (java.lang.reflect.InvocationTargetException e) {
                    plugin.getLogger().severe("[FakeSystem] ERROR: Reflection failure sending remove packet (InvocationTargetException) to " + p.getName());
                    Throwable cause = e.getCause();
                    plugin.getLogger().severe("[FakeSystem] -> Root Cause: " + (cause != null ? cause.toString() : "null"));
                    if (cause != null) {
                        java.io.StringWriter sw = new java.io.StringWriter();
                        cause.printStackTrace(new java.io.PrintWriter(sw));
                        plugin.getLogger().severe("[FakeSystem] Root Cause StackTrace:\n" + sw.toString());
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("[FakeSystem] ERROR: Reflection failure sending remove packet to " + p.getName());
                    java.io.StringWriter sw = new java.io.StringWriter();
                    e.printStackTrace(new java.io.PrintWriter(sw));
                    plugin.getLogger().severe("[FakeSystem] StackTrace:\n" + sw.toString());
                }
            }

        } catch (java.lang.reflect.InvocationTargetException e) {
            plugin.getLogger().severe("[FakeSystem] ERROR: Reflection failure building remove packet (InvocationTargetException)");
            Throwable cause = e.getCause();
            plugin.getLogger().severe("[FakeSystem] -> Root Cause: " + (cause != null ? cause.toString() : "null"));
            if (cause != null) {
                java.io.StringWriter sw = new java.io.StringWriter();
                cause.printStackTrace(new java.io.PrintWriter(sw));
                plugin.getLogger().severe("[FakeSystem] Root Cause StackTrace:\n" + sw.toString());
            }
        } catch (Exception e) {
            plugin.getLogger().severe("[FakeSystem] ERROR: Reflection failure building remove packet");
            java.io.StringWriter sw = new java.io.StringWriter();
            e.printStackTrace(new java.io.PrintWriter(sw));
            plugin.getLogger().severe("[FakeSystem] StackTrace:\n" + sw.toString());
        }
    }

    /**
     * Logs the reflective shape of the packet, action, entry and player connection classes, so
     * that a mismatch in the lookups above can be diagnosed from the server log. The call writes
     * to the log and sends no packets.
     */
    private void dumpNmsInfo() {
        plugin.getLogger().info("[FakeSystem] === NMS CLASS AUDIT START ===");
        // The class audit has its own try block, so a failure here still lets the player audit
        // below run.
        try {
            Class<?> packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket");
            plugin.getLogger().info("[FakeSystem] Packet class: " + packetClass.getName());
            
            plugin.getLogger().info("[FakeSystem] Packet Constructors:");
            for (Constructor<?> c : packetClass.getDeclaredConstructors()) {
                plugin.getLogger().info("[FakeSystem]   " + c.toString());
            }
            
            plugin.getLogger().info("[FakeSystem] Packet Fields:");
            for (Field f : packetClass.getDeclaredFields()) {
                plugin.getLogger().info("[FakeSystem]   " + f.getName() + " : " + f.getType().getName());
            }

            Class<?> actionClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket$Action");
            plugin.getLogger().info("[FakeSystem] Action Enum Class: " + actionClass.getName());
            plugin.getLogger().info("[FakeSystem] Action Enum Constants:");
            // getEnumConstants returns null for a class that is not an enum. In that case this
            // loop throws, and the error is logged by the catch below.
            for (Object constant : actionClass.getEnumConstants()) {
                plugin.getLogger().info("[FakeSystem]   " + constant.toString());
            }

            Class<?> entryClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket$Entry");
            plugin.getLogger().info("[FakeSystem] Entry class: " + entryClass.getName());
            plugin.getLogger().info("[FakeSystem] Is Entry Record? " + entryClass.isRecord());

            plugin.getLogger().info("[FakeSystem] Entry Constructors:");
            for (Constructor<?> c : entryClass.getDeclaredConstructors()) {
                plugin.getLogger().info("[FakeSystem]   " + c.toString());
            }

            // Null here means Entry is not a record, which would also stop sendPlayerInfoPacket at
            // its record check.
            java.lang.reflect.RecordComponent[] components = entryClass.getRecordComponents();
            if (components != null) {
                plugin.getLogger().info("[FakeSystem] Entry Record Components:");
                for (int i = 0; i < components.length; i++) {
                    plugin.getLogger().info("[FakeSystem]   Component " + i + ": name=" + components[i].getName() + ", type=" + components[i].getType().getName());
                }
            } else {
                plugin.getLogger().info("[FakeSystem] Entry Record Components is NULL.");
            }

            plugin.getLogger().info("[FakeSystem] Entry Fields:");
            for (Field f : entryClass.getDeclaredFields()) {
                plugin.getLogger().info("[FakeSystem]   " + f.getName() + " : " + f.getType().getName());
            }

        } catch (Exception e) {
            plugin.getLogger().severe("[FakeSystem] Exception during NMS class audit: " + e.getMessage());
            e.printStackTrace();
        }

        // Audit a real online player if any exist
        if (!Bukkit.getOnlinePlayers().isEmpty()) {
            // Audits the first player the online collection returns. Which player that is depends
            // on its iteration order.
            Player p = Bukkit.getOnlinePlayers().iterator().next();
            plugin.getLogger().info("[FakeSystem] Auditing online player " + p.getName() + " handle and connection...");
            try {
                Class<?> clazz = p.getClass();
                Class<?> craftPlayerClass = null;
                while (clazz != null) {
                    if (clazz.getName().endsWith(".CraftPlayer")) {
                        craftPlayerClass = clazz;
                        break;
                    }
                    clazz = clazz.getSuperclass();
                }
                if (craftPlayerClass == null) {
                    craftPlayerClass = p.getClass();
                }
                plugin.getLogger().info("[FakeSystem] CraftPlayer class resolved: " + craftPlayerClass.getName());
                
                Object nmsPlayer = craftPlayerClass.getMethod("getHandle").invoke(p);
                plugin.getLogger().info("[FakeSystem] NMS Player handle class: " + nmsPlayer.getClass().getName());

                plugin.getLogger().info("[FakeSystem] NMS Player Fields:");
                Class<?> cursor = nmsPlayer.getClass();
                // Walks the whole superclass chain up to Object, logging every declared field, so
                // the output can be long.
                while (cursor != null) {
                    plugin.getLogger().info("[FakeSystem]   Scanning fields in " + cursor.getName() + ":");
                    for (Field f : cursor.getDeclaredFields()) {
                        plugin.getLogger().info("[FakeSystem]     Field: " + f.getName() + " (Type: " + f.getType().getName() + ")");
                    }
                    cursor = cursor.getSuperclass();
                }

                Field connectionField = null;
                Class<?> nmsClazz = nmsPlayer.getClass();
                // Same "connection" search as the send paths, so the audit shows exactly what they
                // would find.
                while (nmsClazz != null && connectionField == null) {
                    try {
                        connectionField = nmsClazz.getDeclaredField("connection");
                    } catch (NoSuchFieldException ex) {
                        nmsClazz = nmsClazz.getSuperclass();
                    }
                }

                if (connectionField != null) {
                    connectionField.setAccessible(true);
                    Object connection = connectionField.get(nmsPlayer);
                    if (connection != null) {
                        plugin.getLogger().info("[FakeSystem] Resolved Player Connection class: " + connection.getClass().getName());
                        plugin.getLogger().info("[FakeSystem] Player Connection declared methods:");
                        Class<?> connectionCursor = connection.getClass();
                        // Lists the methods of every class in the connection's hierarchy. This
                        // shows where, or whether, a send(Packet) method is declared.
                        while (connectionCursor != null) {
                            plugin.getLogger().info("[FakeSystem]   Scanning methods in " + connectionCursor.getName() + ":");
                            for (Method method : connectionCursor.getDeclaredMethods()) {
                                plugin.getLogger().info("[FakeSystem]     Method: " + method.getName() + " with params: " + java.util.Arrays.toString(method.getParameterTypes()));
                            }
                            connectionCursor = connectionCursor.getSuperclass();
                        }
                    } else {
                        plugin.getLogger().warning("[FakeSystem] Connection field is NULL on NMS Player handle.");
                    }
                } else {
                    plugin.getLogger().severe("[FakeSystem] ERROR: 'connection' field not found on NMS Player handle!");
                }
            } catch (Exception e) {
                plugin.getLogger().severe("[FakeSystem] Exception during player connection audit: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            plugin.getLogger().info("[FakeSystem] No online players to audit connection.");
        }
        plugin.getLogger().info("[FakeSystem] === NMS CLASS AUDIT END ===");
    }

    // --- Listeners ---

    public synchronized void handlePlayerJoin(Player p) {
        // When disabled there are no fakes to resend, and the list is empty anyway after cleanup.
        if (!enabled) return;
        // A fake whose name differs only in letter case counts as the same name.
        String name = activeFakeNames.stream().filter(p.getName()::equalsIgnoreCase).findFirst().orElse(p.getName());

        // 1. If the joining real player had the same name as one of our fake players, remove that fake player cleanly.
        if (activeFakeNames.contains(name)) {
            // The removed fake's UUID is rebuilt from the stored spelling, matching the one sent
            // when it was added.
            activeFakeNames.remove(name);
            UUID fakeUuid = UUID.nameUUIDFromBytes(("fakeplayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            activeFakeUuids.remove(fakeUuid);
            fakePingCache.remove(fakeUuid);
            // Remove this fake from everyone's list
            sendPlayerRemovePacket(new ArrayList<>(Bukkit.getOnlinePlayers()), Collections.singletonList(fakeUuid));
            
            // Find another replacement fake name since we lost one
            addMoreFakePlayers(1);
        }

        // 2. Delay sending the packets slightly after the join.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may have left during the 10 ticks. In that case nothing is sent.
            if (!p.isOnline()) return;

            List<FakeEntry> entries = new ArrayList<>();
            for (String fakeName : activeFakeNames) {
                UUID fakeUuid = UUID.nameUUIDFromBytes(("fakeplayer:" + fakeName).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // Retrieve stable ping for this fake player
                int ping = fakePingCache.computeIfAbsent(fakeUuid, k -> generateRealisticPing());
                entries.add(new FakeEntry(fakeUuid, fakeName, ping));
            }

            // Send to only this one player
            sendPlayerInfoPacket(Collections.singletonList(p), "ADD_PLAYER", entries);
        }, 10L); // 0.5 second delay
    }

    /**
     * Delegates to handlePlayerJoin, which holds the lock.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerJoin(PlayerJoinEvent event) {
        handlePlayerJoin(event.getPlayer());
    }

    /**
     * Tells online clients to drop every active fake, then empties all three collections. The
     * UUIDs are rebuilt from the names, so the set and the cache are not needed for the packet.
     */
    public synchronized void cleanup() {
        // With no active fakes, no packet is built and the clears below are harmless.
        if (!activeFakeNames.isEmpty()) {
            List<UUID> uuids = new ArrayList<>();
            for (String name : activeFakeNames) {
                uuids.add(UUID.nameUUIDFromBytes(("fakeplayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            }
            sendPlayerRemovePacket(new ArrayList<>(Bukkit.getOnlinePlayers()), uuids);
        }
        // The collections are cleared even if sending failed, because sendPlayerRemovePacket logs
        // its errors instead of throwing.
        activeFakeNames.clear();
        activeFakeUuids.clear();
        fakePingCache.clear();
    }
}
