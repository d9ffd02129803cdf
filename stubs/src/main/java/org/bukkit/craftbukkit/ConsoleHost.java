// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.ChatColor;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.entity.CraftMobs;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftPlayerInventory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Team;

/**
 * The console host: loads a plug-in jar the way a server does and plays the players' and the
 * game's part from lines on standard input, printing what each player and the console receive as
 * "[receiver] line". Usage: java -jar paper-api-standin-host.jar RecHelp.jar
 */
public final class ConsoleHost {
    private final CraftServer server;

    private ConsoleHost(CraftServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-api-standin-host.jar <plugin.jar>");
            System.exit(2);
        }
        CraftServer server = new CraftServer(new File("."));
        server.setOutput((receiver, line) -> System.out.println("[" + receiver + "] " + ChatColor.stripColor(line)));
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String source = record.getLoggerName() == null || record.getLoggerName().isEmpty() ? "" : "[" + record.getLoggerName() + "] ";
                server.log(record.getLevel() + " " + source + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
                ConsoleHost.class.getClassLoader());
        server.loadPlugin(loader);
        server.enablePlugins();
        server.tick(1);
        ConsoleHost host = new ConsoleHost(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // A tab line keeps its trailing space: "tab Alice /rh " asks for the next word.
            line = line.strip().startsWith("tab ") ? line.stripLeading() : line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("stop")) {
                break;
            }
            try {
                host.handle(line);
            } catch (Exception e) {
                System.out.println("[host] " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            server.tick(1);
        }
        server.shutdown();
        System.out.println("[host] stopped");
        System.exit(0);
    }

    private CraftPlayer player(String name) {
        CraftPlayer player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static void say(String text) {
        System.out.println("[host] " + ChatColor.stripColor(text));
    }

    void handle(String line) throws Exception {
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            String who = line.substring(0, colon);
            String text = line.substring(colon + 2);
            if (who.equals("console")) {
                server.dispatchCommand(server.getConsoleSender(), text.startsWith("/") ? text.substring(1) : text);
            } else if (text.startsWith("/")) {
                server.playerCommand(player(who), text);
            } else {
                server.chat(player(who), text);
            }
            return;
        }
        String[] w = line.split(" ");
        switch (w[0]) {
            case "join" -> {
                CraftPlayer joined = server.join(w[1], w.length > 2 ? w[2] : null);
                say(joined == null ? w[1] + " was refused" : w[1] + " joined from " + joined.getAddress().getAddress().getHostAddress());
            }
            case "quit" -> server.quit(player(w[1]));
            case "tab" -> say("tab: " + server.tabComplete(player(w[1]), line.substring(line.indexOf('/'))));
            case "click" -> {
                ClickType type = ClickType.LEFT;
                int key = -1;
                if (w.length > 3) {
                    switch (w[3]) {
                        case "right" -> type = ClickType.RIGHT;
                        case "shift" -> type = ClickType.SHIFT_LEFT;
                        case "key" -> {
                            type = ClickType.NUMBER_KEY;
                            key = Integer.parseInt(w[4]);
                        }
                        default -> throw new IllegalArgumentException("click type is right, shift or key N");
                    }
                }
                server.click(player(w[1]), Integer.parseInt(w[2]), type, key);
            }
            case "drag" -> {
                Set<Integer> slots = new HashSet<>();
                for (int i = 2; i < w.length; i++) {
                    slots.add(Integer.parseInt(w[i]));
                }
                say("drag " + (server.drag(player(w[1]), slots) ? "allowed" : "cancelled"));
            }
            case "close" -> player(w[1]).closeInventory();
            case "move" -> {
                CraftPlayer p = player(w[1]);
                Location to = p.getLocation();
                to.setX(Double.parseDouble(w[2]));
                to.setY(Double.parseDouble(w[3]));
                to.setZ(Double.parseDouble(w[4]));
                server.move(p, to);
                say(w[1] + " is at " + p.getLocation());
            }
            case "interact" -> {
                CraftPlayer p = player(w[1]);
                boolean allowed = w.length > 2 ? server.interactEntity(p, player(w[2])) : server.interact(p);
                say("interaction " + (allowed ? "allowed" : "cancelled"));
            }
            case "damage" -> {
                CraftPlayer victim = player(w[1]);
                Entity damager = null;
                if (w.length > 4 && w[3].equals("by")) {
                    damager = player(w[4]);
                } else if (w.length > 4 && w[3].equals("shot-by")) {
                    CraftMobs.CraftArrow arrow = new CraftMobs.CraftArrow(server, victim.getLocation());
                    arrow.setShooter(player(w[4]));
                    damager = arrow;
                }
                server.damage(victim, Double.parseDouble(w[2]), damager);
                say(w[1] + " has " + victim.getHealth() + " health");
            }
            case "die" -> player(w[1]).setHealth(0);
            case "respawn" -> server.respawn(player(w[1]));
            case "spawn" -> {
                World world = server.getWorld("world");
                Entity e = server.spawnNatural(w[1], new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                        Double.parseDouble(w[4])));
                say(e.isValid() && world.getEntities().contains(e) ? "spawned " + e : "spawn of " + w[1] + " was refused");
            }
            case "setblock" -> {
                BlockData data = server.createBlockData(w[4]);
                server.getWorld("world").getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]))
                        .setBlockData(data, false);
            }
            case "chest" -> {
                CraftBlock.Stored stored = ((CraftWorld) server.getWorld("world"))
                        .storedBlock(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                stored.inventory.setItem(Integer.parseInt(w[4]), new ItemStack(Material.valueOf(w[5].toUpperCase()),
                        w.length > 6 ? Integer.parseInt(w[6]) : 1));
            }
            case "sign" -> {
                CraftBlock.Stored stored = ((CraftWorld) server.getWorld("world"))
                        .storedBlock(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                stored.lines[0][Integer.parseInt(w[4])] = String.join(" ", List.of(w).subList(5, w.length));
            }
            case "block" -> {
                CraftBlock.Stored stored = ((CraftWorld) server.getWorld("world"))
                        .storedBlock(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                say(stored.data.getAsString()
                        + (stored.inventory != null ? " holding " + items(stored.inventory) : "")
                        + (stored.lines != null ? " reading " + String.join(" / ", stored.lines[0]) : ""));
            }
            case "give" -> ((CraftPlayerInventory) player(w[1]).getInventory())
                    .addItem(new ItemStack(Material.valueOf(w[2].toUpperCase()), w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "effect" -> {
                PotionEffectType type = PotionEffectType.getByName(w[2]);
                if (type == null) {
                    throw new IllegalArgumentException("unknown effect " + w[2]);
                }
                player(w[1]).addPotionEffect(new PotionEffect(type, w.length > 3 ? Integer.parseInt(w[3]) : 600, 0));
            }
            case "op" -> {
                server.getOfflinePlayer(w[1]).setOp(true);
                say(w[1] + " is now an operator");
            }
            case "wait" -> server.tick(Integer.parseInt(w[1]));
            case "look" -> look(player(w[1]));
            case "gui" -> gui(player(w[1]));
            case "world" -> world();
            case "broadcast" -> server.broadcastMessage(line.substring("broadcast ".length()));
            default -> say("unknown action: " + w[0]);
        }
    }

    private static String items(Inventory inventory) {
        List<String> parts = new ArrayList<>();
        ItemStack[] contents = inventory.getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                parts.add(i + "=" + contents[i]);
            }
        }
        return parts.isEmpty() ? "nothing" : String.join(", ", parts);
    }

    private void look(CraftPlayer p) {
        say(p.getName() + " at " + p.getLocation() + (p.isDead() ? " (dead)" : ""));
        say("  health " + p.getHealth() + "/" + p.getMaxHealth() + ", food " + p.getFoodLevel() + ", saturation "
                + p.getSaturation() + ", level " + p.getLevel() + ", mode " + p.getGameMode() + ", op " + p.isOp()
                + ", view distance " + p.getViewDistance());
        say("  effects " + p.getActivePotionEffects());
        say("  inventory " + items(p.getInventory()));
        say("  display name '" + p.getDisplayName() + "', list name '" + p.getPlayerListName() + "', custom name '"
                + p.getCustomName() + "'");
        Team team = server.getScoreboardManager().getMainScoreboard().getEntryTeam(p.getName());
        say("  team " + (team == null ? "none" : team.getName() + " (name tag " + team.getOption(Team.Option.NAME_TAG_VISIBILITY) + ")"));
        List<String> sees = new ArrayList<>();
        for (Player other : server.getOnlinePlayers()) {
            if (other != p) {
                sees.add(other.getName() + (p.canSee(other) ? "" : " (hidden)"));
            }
        }
        say("  sees " + sees);
        say("  tab list " + p.getTabList());
        say("  passengers " + p.getPassengers());
        say("  open inventory " + (p.hasGuiOpen() ? "'" + p.getOpenInventory().getTitle() + "'" : "none"));
    }

    private void gui(CraftPlayer p) {
        if (!p.hasGuiOpen()) {
            say(p.getName() + " has no inventory open");
            return;
        }
        Inventory top = p.getOpenInventory().getTopInventory();
        say("'" + p.getOpenInventory().getTitle() + "' (" + top.getSize() + " slots)");
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item == null || item.getType().name().endsWith("STAINED_GLASS_PANE")) {
                continue;
            }
            String name = item.getItemMeta() != null && item.getItemMeta().hasDisplayName() ? item.getItemMeta().getDisplayName() : "";
            List<String> lore = item.getItemMeta() == null ? null : item.getItemMeta().getLore();
            say("  " + i + ": " + item.getType() + " x" + item.getAmount() + " '" + name + "'"
                    + (lore == null ? "" : " " + lore));
        }
    }

    private void world() {
        for (World world : server.getWorlds()) {
            CraftWorld w = (CraftWorld) world;
            say(world.getName() + ": time " + world.getTime() + ", " + w.describeWeather() + ", daylight cycle "
                    + world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE) + ", announce advancements "
                    + world.getGameRuleValue(GameRule.ANNOUNCE_ADVANCEMENTS) + ", pvp " + world.getPVP());
            for (Entity e : world.getEntities()) {
                say("  " + e);
            }
        }
    }
}
