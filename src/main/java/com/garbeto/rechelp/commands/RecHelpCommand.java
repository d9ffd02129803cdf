/*
 * Implements the plugin's one chat command and its tab completion. onCommand first refuses every
 * subcommand except license while the license manager reports the server unlicensed. With no
 * arguments or help, it opens the dashboard or prints the help text. Otherwise it switches on the
 * lower-cased first argument to one handler per subcommand. Handlers check a permission node,
 * validate the argument count, resolve their targets, hand the real work to managers fetched from
 * the plugin and reply with prefixed chat messages. onTabComplete mirrors the same argument layout
 * position by position and filters candidates by prefix. The only state kept here is a pending IRP
 * purge per player, which must be confirmed within 15 seconds.
 */
package com.garbeto.rechelp.commands;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.managers.LicenseManager;
import com.garbeto.rechelp.managers.ServerLockManager;
import com.garbeto.rechelp.managers.SytLocationManager;
import com.garbeto.rechelp.managers.TagManager;
import com.garbeto.rechelp.models.ActorGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Every path through onCommand returns true, so the server never prints the plugin.yml usage line
 * on top of the handler's own error message.
 */
public class RecHelpCommand implements CommandExecutor, TabCompleter {

    /**
     * Every handler reaches its managers and the config through this reference on each call and
     * keeps no manager reference of its own. The class therefore holds no manager state apart from
     * the purge confirmation maps.
     */
    private final RecHelp plugin;
    /**
     * Maps a player's UUID to the target name that player last asked to purge. An entry arms the
     * confirmation, and the next purge request is compared with it case-insensitively. Console
     * senders never get an entry because their purges run at once.
     */
    private final Map<UUID, String> purgeConfirmations = new HashMap<>();
    /**
     * Records when each armed purge was requested, in epoch milliseconds. A repeat request within
     * 15000 ms of this value confirms the purge. Entries are removed only on confirmation, so an
     * expired one stays until the same player's next purge request overwrites it.
     */
    private final Map<UUID, Long> purgeConfirmationTimes = new HashMap<>();

    public RecHelpCommand(RecHelp plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the license subcommand, in any letter case, passes while unlicensed, so a server
        // can still be activated from inside the game. An empty argument list is blocked too,
        // before the dashboard could open.
        if (!plugin.getLicenseManager().isLicensed() && (args.length == 0 || !args[0].equalsIgnoreCase("license"))) {
            sender.sendMessage("RecHelp is currently unlicensed. Please activate a valid license using /rh license activate <key>.");
            return true;
        }

        // A player who types the bare command gets the dashboard GUI. Console, or anyone who types
        // help explicitly, gets the text menu, because the dashboard branch also requires
        // args.length to be 0.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            if (sender instanceof Player && args.length == 0) {
                plugin.getDashboardGuiManager().openDashboard((Player) sender);
            } else {
                sendHelpMenu(sender);
            }
            return true;
        }

        // Lower-casing here makes subcommand names case-insensitive. The handlers still receive
        // the raw args array, read their own arguments from index 1 onward and lower-case keywords
        // themselves where they need to.
        String sub = args[0].toLowerCase();
        switch (sub) {
            // Prints fixed identity lines plus the version string read from the plugin
            // description, behind the rechelp.info node.
            case "info":
                if (!hasPermission(sender, "rechelp.info")) return true;
                sender.sendMessage("§8━━━━━━━━━━━━━━━━━━━━");
                sender.sendMessage("§eRecHelp");
                sender.sendMessage("§7Minecraft Recording Assistant");
                sender.sendMessage("§fDeveloper: §bJordan Vale");
                sender.sendMessage("§fVersion: §a" + plugin.getDescription().getVersion());
                sender.sendMessage("§fMinecraft: §b1.21.11");
                sender.sendMessage("§8━━━━━━━━━━━━━━━━━━━━");
                break;

            case "start":
                // start, stop, day and night all share the rechelp.start node, the same grouping
                // that getPermissionForSub and the help menu use.
                if (!hasPermission(sender, "rechelp.start")) return true;
                plugin.getRecordingManager().startRecording(sender);
                break;

            case "stop":
                if (!hasPermission(sender, "rechelp.start")) return true;
                plugin.getRecordingManager().stopRecording(sender);
                break;

            case "day":
                if (!hasPermission(sender, "rechelp.start")) return true;
                // The tick value is passed to the recording manager, which applies it to every
                // world. The reply names 1000 as Day, and the night branch below passes 13000.
                plugin.getRecordingManager().setTimeAllWorlds(1000);
                sender.sendMessage(plugin.getMessagePrefix() + "§aTime set to Day across all worlds.");
                break;

            case "night":
                if (!hasPermission(sender, "rechelp.start")) return true;
                plugin.getRecordingManager().setTimeAllWorlds(13000);
                sender.sendMessage(plugin.getMessagePrefix() + "§aTime set to Night across all worlds.");
                break;

            // From here on, each handler does its own permission check. Most check once at the
            // top, while irp and chunk check a separate node per action.
            case "chat":
                handleChatCommand(sender, args);
                break;

            case "players":
                handlePlayersCommand(sender, args);
                break;

            case "kit":
                handleKitCommand(sender, args);
                break;

            case "pvp":
                handlePvpCommand(sender, args);
                break;

            case "reset":
                handleResetCommand(sender, args);
                break;

            case "cleardrops":
                handleClearDropsCommand(sender, args);
                break;

            case "clearentities":
                handleClearEntitiesCommand(sender, args);
                break;

            case "freeze":
                handleFreezeCommand(sender, args, true);
                break;

            case "unfreeze":
                handleFreezeCommand(sender, args, false);
                break;

            case "god":
                handleGodCommand(sender, args);
                break;

            case "pos":
                handlePosCommand(sender, args);
                break;

            case "gm":
                handleGameModeCommand(sender, args);
                break;

            case "effect":
                handleEffectCommand(sender, args);
                break;

            case "scene":
                handleSceneCommand(sender, args);
                break;

            case "group":
                handleGroupCommand(sender, args);
                break;

            case "nametag":
                handleNametagCommand(sender, args);
                break;

            case "irp":
                handleIrpCommand(sender, args);
                break;

            case "chunk":
                handleChunkCommand(sender, args);
                break;

            case "serverlock":
                handleServerLockCommand(sender, args);
                break;

            case "weather":
                handleWeatherCommand(sender, args);
                break;

            case "syt":
                handleSytCommand(sender, args);
                break;

            case "creator":
                handleCreatorCommand(sender, args);
                break;

            case "tags":
                handleTagsCommand(sender, args);
                break;

            case "hardcore":
                handleHardcoreCommand(sender, args);
                break;

            case "deathban":
                handleDeathBanCommand(sender, args);
                break;

            case "op":
                handleOpCommand(sender, args);
                break;

            case "ipban":
                handleIpBanCommand(sender, args);
                break;

            case "fake":
                handleFakeCommand(sender, args);
                break;

            case "account":
                handleAccountCommand(sender, args);
                break;

            case "license":
                handleLicenseCommand(sender, args);
                break;

            case "undo":
                // The undo manager returns a text describing the action it reverted, or null when
                // there was nothing to undo, and that result alone picks the reply.
                if (!hasPermission(sender, "rechelp.undo")) return true;
                String undone = plugin.getUndoManager().undoLastAction();
                if (undone != null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully undid: §f" + undone);
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cNo recent safe actions found to undo.");
                }
                break;

            default:
                // Unknown first words end here with a hint and do not fall back to the help menu.
                sender.sendMessage(plugin.getMessagePrefix() + "§cUnknown subcommand. Use §f/rechelp help§c to view all commands.");
                break;
        }

        // Returning true even after invalid input is intentional, because every error has already
        // been reported by the handler that found it.
        return true;
    }

    /**
     * Checks the node and, when it is missing, tells the sender before returning false. Callers
     * therefore simply return on false and must not send a denial of their own.
     */
    private boolean hasPermission(CommandSender sender, String perm) {
        if (!sender.hasPermission(perm)) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cYou do not have permission to execute this command.");
            return false;
        }
        return true;
    }

    // Saved names are keys in the data files, where a dot would split one into nested keys that
    // no longer load.
    private boolean isValidName(CommandSender sender, String name) {
        // Only the dot is rejected. Other characters, letter case and reuse of an existing name
        // are left to the manager that stores the name.
        if (name.contains(".")) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cNames cannot contain '.'.");
            return false;
        }
        return true;
    }

    private void handleChatCommand(CommandSender sender, String[] args) {
        // The word on unlocks chat and off locks it, so the boolean passed to setChatLocked is the
        // inverse of the word. The sender is passed along with the state.
        if (!hasPermission(sender, "rechelp.chat")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp chat <on|off>");
            return;
        }

        String action = args[1].toLowerCase();
        if (action.equals("on")) {
            plugin.getChatManager().setChatLocked(false, sender);
        } else if (action.equals("off")) {
            plugin.getChatManager().setChatLocked(true, sender);
        } else {
            sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid argument. Use 'on' or 'off'.");
        }
    }

    /**
     * hideall and showall act on everyone at once. hide and show need an exact online name in the
     * third argument.
     */
    private void handlePlayersCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.players")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp players <hideall|showall|hide <player>|show <player>>");
            return;
        }

        String action = args[1].toLowerCase();
        if (action.equals("hideall")) {
            plugin.getVisibilityManager().hideAll();
            sender.sendMessage(plugin.getMessagePrefix() + "§aHidden all players from each other.");
        } else if (action.equals("showall")) {
            plugin.getVisibilityManager().showAll();
            sender.sendMessage(plugin.getMessagePrefix() + "§aRestored normal player visibility.");
        } else if (action.equals("hide") || action.equals("show")) {
            if (args.length < 3) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp players " + action + " <player>");
                return;
            }
            // getPlayerExact matches a whole name, ignoring case. A partial name such as Ste is
            // reported as offline rather than picking the nearest player.
            Player target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + args[2] + "\" is offline.");
                return;
            }
            if (action.equals("hide")) {
                plugin.getVisibilityManager().hidePlayer(target);
                sender.sendMessage(plugin.getMessagePrefix() + "§aPlayer " + target.getName() + " is now hidden from everyone.");
            } else {
                plugin.getVisibilityManager().showPlayer(target);
                sender.sendMessage(plugin.getMessagePrefix() + "§aPlayer " + target.getName() + " is now visible to everyone.");
            }
        } else {
            sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid players action.");
        }
    }

    /**
     * The handler checks rechelp.kit once, and that node covers all five actions. Target-taking
     * actions accept the same player, all or group:name forms as reset and freeze.
     */
    private void handleKitCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.kit")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp kit <save|give|back|list|delete> ...");
            return;
        }

        String action = args[1].toLowerCase();
        switch (action) {
            case "save":
                // Saving reads the sender's own inventory, so console is refused before the name
                // is checked.
                if (!(sender instanceof Player)) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cOnly players can save kits.");
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp kit save <kitname>");
                    return;
                }
                // Names are validated only when saving. give and delete look up whatever text is
                // typed, and an unknown name simply fails the lookup.
                if (!isValidName(sender, args[2])) return;
                plugin.getKitManager().saveKit(args[2], (Player) sender);
                sender.sendMessage(plugin.getMessagePrefix() + "§aKit \"" + args[2] + "\" has been saved.");
                break;

            case "give":
                if (args.length < 4) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp kit give <kitname> <player|all|group:name>");
                    return;
                }
                String kitName = args[2];
                // Checking that the kit exists first gives one clear error for a typo instead of a
                // silent failure for each player.
                if (plugin.getKitManager().getKit(kitName) == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cKit \"" + kitName + "\" does not exist.");
                    return;
                }
                // resolvePlayers turns the target word into online players, and an empty result is
                // treated as a bad target without giving anything.
                Collection<Player> targetsGive = plugin.getGroupManager().resolvePlayers(args[3]);
                if (targetsGive.isEmpty()) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cNo online players matched target: \"" + args[3] + "\"");
                    return;
                }
                // given counts only the players for whom giveKit returned true, so the reply can
                // be lower than the number of matched targets.
                int given = 0;
                for (Player p : targetsGive) {
                    if (plugin.getKitManager().giveKit(kitName, p)) {
                        given++;
                    }
                }
                sender.sendMessage(plugin.getMessagePrefix() + "§aApplied kit \"" + kitName + "\" to " + given + " players.");
                break;

            case "back":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp kit back <player|all|group:name>");
                    return;
                }
                Collection<Player> targetsBack = plugin.getGroupManager().resolvePlayers(args[2]);
                if (targetsBack.isEmpty()) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cNo online players matched target: \"" + args[2] + "\"");
                    return;
                }
                int restored = 0;
                for (Player p : targetsBack) {
                    // As with give, restored counts only the players for whom restoreBackup
                    // returned true, not every matched target.
                    if (plugin.getInventoryBackupManager().restoreBackup(p)) {
                        restored++;
                    }
                }
                sender.sendMessage(plugin.getMessagePrefix() + "§aRestored previous inventory backup for " + restored + " players.");
                break;

            case "list":
                // Names come back as a list and are joined with commas. An empty list gets its own
                // grey message instead of an empty line.
                List<String> kitNames = plugin.getKitManager().getKitNames();
                if (kitNames.isEmpty()) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§7No kits saved.");
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§6Saved Kits: §f" + String.join(", ", kitNames));
                }
                break;

            case "delete":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp kit delete <kitname>");
                    return;
                }
                // deleteKit's boolean decides between the deleted and not found replies, and no
                // existence check is made beforehand.
                if (plugin.getKitManager().deleteKit(args[2])) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§aKit \"" + args[2] + "\" deleted.");
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cKit \"" + args[2] + "\" not found.");
                }
                break;

            default:
                sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid kit subcommand.");
                break;
        }
    }

    private void handlePvpCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.pvp")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp pvp <on|off>");
            return;
        }

        String action = args[1].toLowerCase();
        // on passes true and off passes false. The PvP manager receives the sender and sends its
        // own reply, so this handler prints nothing on success.
        if (action.equals("on")) {
            plugin.getPvPManager().setPvpEnabled(true, sender);
        } else if (action.equals("off")) {
            plugin.getPvPManager().setPvpEnabled(false, sender);
        } else {
            sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid PvP value. Use 'on' or 'off'.");
        }
    }

    private void handleResetCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.reset")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp reset <player|all|group:name>");
            return;
        }

        // The target word is the second argument here, because reset takes no action keyword.
        Collection<Player> targets = plugin.getGroupManager().resolvePlayers(args[1]);
        if (targets.isEmpty()) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cNo online players matched target: \"" + args[1] + "\"");
            return;
        }

        for (Player p : targets) {
            // Max health is read from the attribute so that raised or lowered maxima are honoured,
            // with 20.0 used only if the player has no such attribute. Health is set to exactly
            // that value.
            org.bukkit.attribute.AttributeInstance maxHealthAttr = p.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH);
            double maxHealth = (maxHealthAttr != null) ? maxHealthAttr.getValue() : 20.0;
            p.setHealth(maxHealth);
            // Food level and saturation are both set to 20, so hunger starts draining only after
            // saturation has run out.
            p.setFoodLevel(20);
            p.setSaturation(20f);
        }

        // The count is the number of matched targets, since every one of them goes through the
        // loop without a success check.
        sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully restored health and food for " + targets.size() + " players.");
    }

    private void handleClearDropsCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.cleardrops")) return;
        // Only entities in currently loaded chunks are visited, so dropped items in unloaded
        // chunks stay. These replies also skip the coloured message prefix that other handlers
        // use.
        int count = 0;
        for (org.bukkit.World world : Bukkit.getWorlds()) {
            for (org.bukkit.Chunk chunk : world.getLoadedChunks()) {
                // chunk.getEntities returns an array, so removing an item inside the loop does not
                // disturb the iteration over that chunk.
                for (org.bukkit.entity.Entity entity : chunk.getEntities()) {
                    if (entity instanceof org.bukkit.entity.Item) {
                        entity.remove();
                        count++;
                    }
                }
            }
        }

        if (count > 0) {
            sender.sendMessage("RecHelp: Cleared " + count + " dropped item entities.");
        } else {
            sender.sendMessage("RecHelp: No dropped items found.");
        }
    }

    private void handleClearEntitiesCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.clearentities")) return;
        // Visits every entity in every loaded world and counts only those that the filter below
        // approves for removal.
        int count = 0;
        for (org.bukkit.World world : Bukkit.getWorlds()) {
            for (org.bukkit.entity.Entity entity : world.getEntities()) {
                if (shouldRemoveEntityForClear(entity)) {
                    entity.remove();
                    count++;
                }
            }
        }
        sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully cleared " + count + " lag-causing entities.");
    }

    /**
     * The keep checks run before any removal check, so an entity that matches both lists is kept.
     * For example, a Monster carrying NPC metadata survives. Anything in neither list, such as a
     * dropped Item or a player's tag display, reaches the final false and is kept.
     */
    private boolean shouldRemoveEntityForClear(org.bukkit.entity.Entity entity) {
        // NEVER REMOVE (HIGHEST PRIORITY SAFETY)
        if (entity instanceof Player) return false;
        if (entity instanceof org.bukkit.entity.AbstractVillager) return false;
        if (entity instanceof org.bukkit.entity.ItemFrame) return false;
        if (entity instanceof org.bukkit.entity.Painting) return false;
        if (entity instanceof org.bukkit.entity.ArmorStand) return false;
        if (entity instanceof org.bukkit.entity.NPC) return false;
        // Keeps any entity that carries metadata under the key NPC, whatever its Bukkit type, so
        // marked entities of ordinary mob types are not removed.
        if (entity.hasMetadata("NPC")) return false;
        // Matches on the runtime class's simple name, so any implementation class whose name
        // contains Display is kept without each display type being listed.
        if (entity.getClass().getSimpleName().contains("Display")) return false;

        // SAFE ENTITY TARGETS (LAG CAUSERS)
        if (entity instanceof org.bukkit.entity.Monster) return true;
        if (entity instanceof org.bukkit.entity.Slime) return true;
        if (entity instanceof org.bukkit.entity.Flying) return true;
        if (entity instanceof org.bukkit.entity.Animals) return true;
        if (entity instanceof org.bukkit.entity.Ambient) return true;
        if (entity instanceof org.bukkit.entity.WaterMob) return true;
        if (entity instanceof org.bukkit.entity.TNTPrimed) return true;
        if (entity instanceof org.bukkit.entity.AbstractArrow) return true;
        if (entity instanceof org.bukkit.entity.Projectile) return true;
        if (entity instanceof org.bukkit.entity.ExperienceOrb) return true;
        if (entity instanceof org.bukkit.entity.Boat) return true;
        if (entity instanceof org.bukkit.entity.Minecart) return true;
        if (entity instanceof org.bukkit.entity.FallingBlock) return true;

        return false;
    }

    private void handleFreezeCommand(CommandSender sender, String[] args, boolean freeze) {
        if (!hasPermission(sender, "rechelp.freeze")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp " + (freeze ? "freeze" : "unfreeze") + " <player|all|group:name>");
            return;
        }

        // One handler serves both subcommands, and the freeze flag from onCommand chooses between
        // freeze and unfreeze for every target.
        Collection<Player> targets = plugin.getGroupManager().resolvePlayers(args[1]);
        if (targets.isEmpty()) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cNo online players matched target: \"" + args[1] + "\"");
            return;
        }

        for (Player p : targets) {
            if (freeze) {
                plugin.getFreezeManager().freeze(p);
            } else {
                plugin.getFreezeManager().unfreeze(p);
            }
        }
        // The reply reports the number of matched targets and does not check whether each one was
        // already in the requested state.
        sender.sendMessage(plugin.getMessagePrefix() + "§a" + (freeze ? "Froze" : "Unfroze") + " " + targets.size() + " players.");
    }

    private void handleGodCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.god")) return;
        // The argument order is target then state, unlike pvp and chat where the state comes
        // directly after the subcommand.
        if (args.length < 3) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp god <player|all|group:name> <on|off>");
            return;
        }

        String action = args[2].toLowerCase();
        // enable is computed before validation but is used only after the next check has confirmed
        // that the word is on or off.
        boolean enable = action.equals("on");
        if (!action.equals("on") && !action.equals("off")) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid toggle state. Use 'on' or 'off'.");
            return;
        }

        // The word all skips resolvePlayers and goes to setGodModeAll, which receives the sender.
        // Since this path returns without a reply, any feedback comes from the manager. Names and
        // group:name targets take the per-player loop below.
        if (args[1].equalsIgnoreCase("all")) {
            plugin.getGodModeManager().setGodModeAll(enable, sender);
            return;
        }

        Collection<Player> targets = plugin.getGroupManager().resolvePlayers(args[1]);
        if (targets.isEmpty()) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cNo online players matched target: \"" + args[1] + "\"");
            return;
        }

        for (Player p : targets) {
            plugin.getGodModeManager().setGodMode(p, enable, sender);
        }
        sender.sendMessage(plugin.getMessagePrefix() + "§aSet God Mode to " + action.toUpperCase() + " for " + targets.size() + " players.");
    }

    private void handlePosCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.pos")) return;
        // Both actions need at least three arguments, so the usage text shows for a bare save or
        // tp. tp also checks for a fourth argument below.
        if (args.length < 3) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp pos <save <name>|tp <name> <player|all|group:name>>");
            return;
        }

        String action = args[1].toLowerCase();
        if (action.equals("save")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cOnly players can save positions.");
                return;
            }
            String name = args[2];
            if (!isValidName(sender, name)) return;
            // Stores the sender's current location, including world and facing, under the
            // validated name.
            plugin.getPositionManager().savePosition(name, ((Player) sender).getLocation());
            sender.sendMessage(plugin.getMessagePrefix() + "§aPosition \"" + name + "\" saved successfully.");
        } else if (action.equals("tp")) {
            if (args.length < 4) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp pos tp <name> <player|all|group:name>");
                return;
            }
            String name = args[2];
            // Checks that the position exists once, before targets are resolved, so an unknown
            // name fails early with one message.
            if (plugin.getPositionManager().getPosition(name) == null) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cPosition \"" + name + "\" does not exist.");
                return;
            }
            Collection<Player> targetsTp = plugin.getGroupManager().resolvePlayers(args[3]);
            if (targetsTp.isEmpty()) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cNo online players matched target: \"" + args[3] + "\"");
                return;
            }
            int tpCount = 0;
            for (Player p : targetsTp) {
                // teleportPlayer reports success for each player, and tpCount counts only the
                // players it returned true for.
                if (plugin.getPositionManager().teleportPlayer(name, p)) {
                    tpCount++;
                }
            }
            sender.sendMessage(plugin.getMessagePrefix() + "§aTeleported " + tpCount + " players to position \"" + name + "\".");
        } else {
            sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid position action.");
        }
    }

    private void handleGameModeCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.gamemode")) return;
        if (args.length < 3) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp gm <survival|creative|adventure|spectator> <player|all|group:name>");
            return;
        }

        // GameMode.valueOf on the upper-cased word accepts only the enum constant names SURVIVAL,
        // CREATIVE, ADVENTURE and SPECTATOR, in any letter case. Numeric modes such as 1, or short
        // forms like gmc, throw and are reported as invalid.
        String modeName = args[1].toUpperCase();
        org.bukkit.GameMode mode;
        try {
            mode = org.bukkit.GameMode.valueOf(modeName);
        } catch (IllegalArgumentException e) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid gamemode: " + args[1]);
            return;
        }

        Collection<Player> targets = plugin.getGroupManager().resolvePlayers(args[2]);
        if (targets.isEmpty()) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cNo online players matched target: \"" + args[2] + "\"");
            return;
        }

        for (Player p : targets) {
            p.setGameMode(mode);
        }
        sender.sendMessage(plugin.getMessagePrefix() + "§aSet GameMode to " + mode.name() + " for " + targets.size() + " players.");
    }

    private void handleEffectCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.effect")) return;
        // Only the clear action exists, so one test covers a missing target and any other keyword
        // with the same usage message.
        if (args.length < 3 || !args[1].equalsIgnoreCase("clear")) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp effect clear <player|all|group:name>");
            return;
        }

        Collection<Player> targets = plugin.getGroupManager().resolvePlayers(args[2]);
        if (targets.isEmpty()) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cNo online players matched target: \"" + args[2] + "\"");
            return;
        }

        for (Player p : targets) {
            // The effect types are first collected into a new list and then removed, so
            // removePotionEffect never runs while the stream over the active effects is still
            // open.
            for (org.bukkit.potion.PotionEffectType type : p.getActivePotionEffects().stream().map(org.bukkit.potion.PotionEffect::getType).collect(java.util.stream.Collectors.toList())) {
                p.removePotionEffect(type);
            }
        }
        sender.sendMessage(plugin.getMessagePrefix() + "§aCleared active potion effects for " + targets.size() + " players.");
    }

    private void handleSceneCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.scene")) return;
        // Both actions need a name as the third argument. The optional radius for save is the
        // fourth argument.
        if (args.length < 3) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp scene <save <name> [radius]|reset <name>>");
            return;
        }

        String action = args[1].toLowerCase();
        String name = args[2];
        if (action.equals("save")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cOnly players can save scenes.");
                return;
            }
            if (!isValidName(sender, name)) return;
            Player player = (Player) sender;
            // Player state is saved for everyone online, not only players near the sender. The
            // radius affects only the separate block backup.
            List<Player> allPlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
            plugin.getSceneManager().saveScene(name, allPlayers);
            // This success reply goes out before the radius is parsed. An invalid radius therefore
            // leaves the player-state scene saved and only skips the block backup.
            sender.sendMessage(plugin.getMessagePrefix() + "§aScene \"" + name + "\" (player states) saved.");

            if (args.length >= 4) {
                int radius;
                try {
                    // Zero, negative and non-numeric radii are rejected with the same message, and
                    // the block backup is then skipped.
                    radius = Integer.parseInt(args[3]);
                    if (radius <= 0) {
                        sender.sendMessage(plugin.getMessagePrefix() + "§cRadius must be a positive integer.");
                        return;
                    }
                } catch (NumberFormatException e) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cRadius must be a positive integer.");
                    return;
                }

                // The config key scene.max-backup-radius caps the radius and defaults to 50. For
                // example, with the default, a radius of 80 is lowered to 50 with a yellow
                // warning, while a radius of 30 passes unchanged.
                int maxLimit = plugin.getConfig().getInt("scene.max-backup-radius", 50);
                if (radius > maxLimit) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§eRadius exceeded config limit of " + maxLimit + ". Capping to " + maxLimit + ".");
                    radius = maxLimit;
                }

                // The block backup is centred on the sender's location and is tagged with the
                // sender's UUID.
                plugin.getSceneBlockBackupManager().saveBlockBackup(name, player.getLocation(), radius, player.getUniqueId());
            }
        } else if (action.equals("reset")) {
            // Both resets are attempted whatever the other returns. The scene counts as missing
            // only when neither player state nor a block backup was found, so a scene saved
            // without a radius still resets.
            boolean playersOk = plugin.getSceneManager().resetScene(name);
            boolean blocksOk = plugin.getSceneBlockBackupManager().restoreBlockBackup(name, sender instanceof Player ? ((Player) sender).getUniqueId() : UUID.randomUUID()); // random uuid if console
            if (!playersOk && !blocksOk) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cScene \"" + name + "\" does not exist.");
            } else {
                sender.sendMessage(plugin.getMessagePrefix() + "§aRestoring scene state for \"" + name + "\"...");
            }
        } else {
            sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid scene action.");
        }
    }

    private void handleGroupCommand(CommandSender sender, String[] args) {
        // The handler checks rechelp.group once for every action, including tp and pvp, and no
        // finer node is checked.
        if (!hasPermission(sender, "rechelp.group")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp group <create|delete|add|remove|list> ...");
            return;
        }

        String action = args[1].toLowerCase();
        switch (action) {
            case "create":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp group create <name>");
                    return;
                }
                // Only creation validates the name. Later actions simply look up the typed name.
                if (!isValidName(sender, args[2])) return;
                // createGroup returns false for a name that is already taken, and that result
                // alone picks the reply.
                if (plugin.getGroupManager().createGroup(args[2])) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§aGroup \"" + args[2] + "\" created.");
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cGroup \"" + args[2] + "\" already exists.");
                }
                break;

            case "delete":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp group delete <name>");
                    return;
                }
                if (plugin.getGroupManager().deleteGroup(args[2])) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§aGroup \"" + args[2] + "\" deleted.");
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cGroup \"" + args[2] + "\" not found.");
                }
                break;

            case "add":
            case "remove":
                if (args.length < 4) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp group " + action + " <name> <player>");
                    return;
                }
                String groupName = args[2];
                // The player is resolved before the group, so an offline player is reported even
                // when the group name is also wrong.
                Player player = Bukkit.getPlayerExact(args[3]);
                if (player == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + args[3] + "\" is offline.");
                    return;
                }
                if (plugin.getGroupManager().getGroup(groupName) == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cGroup \"" + groupName + "\" does not exist.");
                    return;
                }
                if (action.equals("add")) {
                    plugin.getGroupManager().addPlayerToGroup(groupName, player);
                    sender.sendMessage(plugin.getMessagePrefix() + "§aAdded player " + player.getName() + " to group \"" + groupName + "\".");
                } else {
                    plugin.getGroupManager().removePlayerFromGroup(groupName, player);
                    sender.sendMessage(plugin.getMessagePrefix() + "§aRemoved player " + player.getName() + " from group \"" + groupName + "\".");
                }
                break;

            case "tp":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp group tp <group> [target_player]");
                    return;
                }
                groupName = args[2];
                ActorGroup group = plugin.getGroupManager().getGroup(groupName);
                if (group == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cGroup \"" + groupName + "\" does not exist.");
                    return;
                }

                // The destination is the named player's location when a fourth argument is given,
                // otherwise the sender's own location. Console must name a player because it has
                // no location.
                Location targetLoc = null;
                String targetName = "";
                if (args.length >= 4) {
                    Player target = Bukkit.getPlayerExact(args[3]);
                    if (target == null) {
                        sender.sendMessage(plugin.getMessagePrefix() + "§cTarget player \"" + args[3] + "\" is offline.");
                        return;
                    }
                    targetLoc = target.getLocation();
                    targetName = target.getName();
                } else {
                    if (!(sender instanceof Player)) {
                        sender.sendMessage(plugin.getMessagePrefix() + "§cConsole must specify a destination player: /rh group tp <group> <player>");
                        return;
                    }
                    targetLoc = ((Player) sender).getLocation();
                    targetName = sender.getName();
                }

                int tpTeleported = 0;
                // Members are stored as UUIDs. Members who are offline are skipped, and the count
                // covers only the players actually teleported.
                for (UUID memberUuid : group.getMembers()) {
                    Player member = Bukkit.getPlayer(memberUuid);
                    if (member != null && member.isOnline()) {
                        // A riding tag display would make the server refuse the teleport; the
                        // tag is rebuilt after it.
                        member.eject();
                        member.teleport(targetLoc);
                        tpTeleported++;
                    }
                }

                sender.sendMessage(plugin.getMessagePrefix() + "§aTeleported " + tpTeleported + " online members of \"" + group.getName() + "\" to " + targetName + ".");
                break;

            case "pvp":
                if (args.length < 4) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp group pvp <on|off> <group>");
                    return;
                }
                // Here the state comes before the group name, the reverse of tp, which matches the
                // tab completion for group pvp.
                String pvpState = args[2].toLowerCase();
                groupName = args[3];
                group = plugin.getGroupManager().getGroup(groupName);
                if (group == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cGroup \"" + groupName + "\" does not exist.");
                    return;
                }
                if (pvpState.equals("on")) {
                    plugin.getGroupManager().setGroupPvp(groupName, true);
                    sender.sendMessage(plugin.getMessagePrefix() + "§aPvP is now §eENABLED§a for group \"" + group.getName() + "\".");
                } else if (pvpState.equals("off")) {
                    plugin.getGroupManager().setGroupPvp(groupName, false);
                    sender.sendMessage(plugin.getMessagePrefix() + "§aPvP is now §cDISABLED§a for group \"" + group.getName() + "\".");
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid state. Use 'on' or 'off'.");
                }
                break;

            case "list":
                // Each listed name is looked up again to read its display name and member count
                // for the line.
                List<String> groupNames = plugin.getGroupManager().getGroupNames();
                if (groupNames.isEmpty()) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§7No groups created.");
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§6Actor Groups:");
                    for (String gName : groupNames) {
                        ActorGroup g = plugin.getGroupManager().getGroup(gName);
                        sender.sendMessage("§8- §e" + g.getName() + " §7(" + g.getMembers().size() + " members)");
                    }
                }
                break;

            default:
                sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid group subcommand.");
                break;
        }
    }

    private void handleNametagCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.nametag")) return;
        if (args.length < 3) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp nametag <hide|show> <player|all> OR /rechelp nametag status <player>");
            return;
        }

        String action = args[1].toLowerCase();
        String target = args[2];

        if (action.equals("status")) {
            // A sender passes if either node is held. hasPermission sends its denial only when the
            // status node is missing and the general node fails as well.
            if (!sender.hasPermission("rechelp.nametag.status") && !hasPermission(sender, "rechelp.nametag")) return;
            Player player = Bukkit.getPlayerExact(target);
            if (player == null) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + target + "\" is offline.");
                return;
            }
            // The hidden flag is read by UUID from the name tag manager, so it reflects what this
            // plugin has hidden and not vanilla visibility.
            String status = plugin.getNameTagManager().isNametagHidden(player.getUniqueId()) ? "§cNAME TAG HIDDEN" : "§aNAME TAG VISIBLE";
            sender.sendMessage(plugin.getMessagePrefix() + "§7Overhead nametag for " + player.getName() + " is currently " + status + "§7.");
            return;
        }

        if (action.equals("hide")) {
            if (target.equalsIgnoreCase("all")) {
                // hideAllNametags returns how many players it changed, and that number is reported
                // directly.
                int count = plugin.getNameTagManager().hideAllNametags();
                sender.sendMessage(plugin.getMessagePrefix() + "§aHidden overhead nametags for " + count + " players.");
            } else {
                Player player = Bukkit.getPlayerExact(target);
                if (player == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + target + "\" is offline.");
                    return;
                }
                // A false result from hideNametag is reported as already hidden and is not treated
                // as an error.
                if (plugin.getNameTagManager().hideNametag(player)) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§aHidden overhead nametag for " + player.getName() + ".");
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§eNametag for " + player.getName() + " is already hidden.");
                }
            }
        } else if (action.equals("show")) {
            if (target.equalsIgnoreCase("all")) {
                int count = plugin.getNameTagManager().showAllNametags();
                sender.sendMessage(plugin.getMessagePrefix() + "§aRestored overhead nametags for " + count + " players.");
            } else {
                Player player = Bukkit.getPlayerExact(target);
                if (player == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + target + "\" is offline.");
                    return;
                }
                // A false result from showNametag is reported as not hidden by the plugin, so tags
                // hidden by other means are left alone.
                if (plugin.getNameTagManager().showNametag(player)) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§aRestored overhead nametag for " + player.getName() + ".");
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§eNametag for " + player.getName() + " is not currently hidden by RecHelp.");
                }
            }
        } else {
            sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid nametag action. Use hide, show, or status.");
        }
    }

    /**
     * Each line is gated on the node its handler checks, so the menu shrinks to match what the
     * sender holds. The header and footer are always sent.
     */
    private void sendHelpMenu(CommandSender sender) {
        sender.sendMessage("§e=== §6RecHelp Help Menu §e===");
        if (sender.hasPermission("rechelp.info")) sender.sendMessage("§7/rh info §f- Display plugin version/developer info.");
        if (sender.hasPermission("rechelp.start")) {
            sender.sendMessage("§7/rh start §f- Begin a recording countdown sequence.");
            sender.sendMessage("§7/rh stop §f- Stop active recording mode.");
            sender.sendMessage("§7/rh day / night §f- Quickly change time across all worlds.");
        }
        if (sender.hasPermission("rechelp.chat")) sender.sendMessage("§7/rh chat <on|off> §f- Toggle chat & pm lock.");
        if (sender.hasPermission("rechelp.nametag")) {
            sender.sendMessage("§7/rh nametag hide/show <p|all> §f- Toggle overhead nametag.");
            sender.sendMessage("§7/rh nametag status <p> §f- View overhead nametag status.");
        }
        if (sender.hasPermission("rechelp.players")) sender.sendMessage("§7/rh players <hideall|showall|hide <p>|show <p>> §f- Actor entity visibility controls.");
        if (sender.hasPermission("rechelp.kit")) {
            sender.sendMessage("§7/rh kit save <name> §f- Save your inventory as a kit.");
            sender.sendMessage("§7/rh kit give <name> <target> §f- Apply kit to target.");
            sender.sendMessage("§7/rh kit back <target> §f- Restore last inventory state (pop).");
            sender.sendMessage("§7/rh kit list / delete <name> §f- Manage saved kits.");
        }
        if (sender.hasPermission("rechelp.pvp")) sender.sendMessage("§7/rh pvp <on|off> §f- Toggle player damage.");
        if (sender.hasPermission("rechelp.reset")) sender.sendMessage("§7/rh reset <target> §f- Full health & food restore.");
        if (sender.hasPermission("rechelp.cleardrops")) sender.sendMessage("§7/rh cleardrops §f- Clear ground items.");
        if (sender.hasPermission("rechelp.freeze")) sender.sendMessage("§7/rh freeze/unfreeze <target> §f- Restrict actor movement.");
        if (sender.hasPermission("rechelp.god")) sender.sendMessage("§7/rh god <target> <on|off> §f- Protect target from death at 1 HP.");
        if (sender.hasPermission("rechelp.pos")) {
            sender.sendMessage("§7/rh pos save <name> §f- Save coordinates.");
            sender.sendMessage("§7/rh pos tp <name> <target> §f- Teleport players to position.");
        }
        if (sender.hasPermission("rechelp.gamemode")) sender.sendMessage("§7/rh gm <mode> <target> §f- Set GameMode.");
        if (sender.hasPermission("rechelp.effect")) sender.sendMessage("§7/rh effect clear <target> §f- Remove active potion effects.");
        if (sender.hasPermission("rechelp.scene")) sender.sendMessage("§7/rh scene save <name> [radius] / reset <name> §f- Manage scene block/player state snapshots.");
        if (sender.hasPermission("rechelp.group")) sender.sendMessage("§7/rh group <create|delete|add|remove|list> §f- Group actor categorization.");
        if (sender.hasPermission("rechelp.undo")) sender.sendMessage("§7/rh undo §f- Revert last RecHelp action.");
        if (sender.hasPermission("rechelp.irp")) {
            sender.sendMessage("§7/rh irp list <p> [page] §f- List rollback snapshots.");
            sender.sendMessage("§7/rh irp save <p> §f- Manually take player snapshot.");
            sender.sendMessage("§7/rh irp restore <p> <id> §f- Roll back player state.");
            sender.sendMessage("§7/rh irp info <p> <id> §f- Details on a snapshot.");
            sender.sendMessage("§7/rh irp delete/purge <p> [id] §f- Delete snapshots.");
        }
        if (sender.hasPermission("rechelp.account")) {
            sender.sendMessage("§7/rh account list [page] §f- List registered protected accounts.");
            sender.sendMessage("§7/rh account info <user> §f- Display protection metadata.");
            sender.sendMessage("§7/rh account register <p> §f- Manually protect an online player.");
            sender.sendMessage("§7/rh account unregister <user> [--force] §f- Remove protection registration.");
            sender.sendMessage("§7/rh account trust <p> §f- Reset trusted connection to current IP.");
        }
        if (sender.hasPermission("rechelp.chunk")) {
            sender.sendMessage("§7/rh chunk <player> <distance> §f- Set player view distance.");
            sender.sendMessage("§7/rh chunk all <distance> §f- Set view distance for everyone.");
            sender.sendMessage("§7/rh chunk reset <player|all> §f- Restore default view distance.");
            sender.sendMessage("§7/rh chunk info <player> §f- View player view distance details.");
        }
        sender.sendMessage("§e=========================");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // While unlicensed, completion offers only the license subcommand and its arguments,
        // mirroring the gate in onCommand.
        if (!plugin.getLicenseManager().isLicensed()) {
            if (args.length == 1) {
                // startsWith is called on the literal, so an empty or partial first word such as
                // li offers license, provided the sender holds rechelp.license.
                if ("license".startsWith(args[0].toLowerCase()) && sender.hasPermission(getPermissionForSub("license"))) {
                    return Collections.singletonList("license");
                }
                return Collections.emptyList();
            } else if (args.length == 2 && args[0].equalsIgnoreCase("license")) {
                return getMatching(args[1], Arrays.asList("activate", "status", "info"));
            } else if (args.length == 3 && args[0].equalsIgnoreCase("license") && args[1].equalsIgnoreCase("activate")) {
                // A placeholder is shown instead of real keys, and choosing it inserts the literal
                // text <key>.
                return Collections.singletonList("<key>");
            } else {
                return Collections.emptyList();
            }
        }

        // This list is returned at the end. It stays empty unless the first-argument branch fills
        // it, so positions with no matching case offer nothing.
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            // The order here is the order in which completions are offered.
            List<String> subCommands = Arrays.asList(
                    "info", "start", "stop", "day", "night", "chat", "players",
                    "kit", "pvp", "reset", "cleardrops", "clearentities", "freeze", "unfreeze",
                    "god", "pos", "gm", "effect", "scene", "group", "nametag", "undo", "irp", "chunk", "serverlock", "weather", "syt", "creator", "license", "tags", "hardcore", "deathban", "op", "ipban", "fake", "account"
            );

            for (String sub : subCommands) {
                if (sub.startsWith(args[0].toLowerCase())) {
                    // Candidates are filtered by prefix and then by the node from
                    // getPermissionForSub, so hidden subcommands are not even suggested.
                    if (sender.hasPermission(getPermissionForSub(sub))) {
                        completions.add(sub);
                    }
                }
            }
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // The second position mostly offers each handler's action keywords. reset, freeze,
            // unfreeze and god take a target there instead.
            switch (sub) {
                case "chat":
                case "pvp":
                    return getMatching(args[1], Arrays.asList("on", "off"));
                case "players":
                    return getMatching(args[1], Arrays.asList("hideall", "showall", "hide", "show"));
                case "kit":
                    return getMatching(args[1], Arrays.asList("save", "give", "back", "list", "delete"));
                case "reset":
                case "freeze":
                case "unfreeze":
                case "god":
                    // These four subcommands take a target as their second word, so all, group
                    // names and online players are offered.
                    return getTargets(args[1]);
                case "effect":
                    // The effect handler takes only "clear" here; targets come third.
                    return getMatching(args[1], Collections.singletonList("clear"));
                case "pos":
                    return getMatching(args[1], Arrays.asList("save", "tp"));
                case "gm":
                    return getMatching(args[1], Arrays.asList("survival", "creative", "adventure", "spectator"));
                case "scene":
                    return getMatching(args[1], Arrays.asList("save", "reset"));
                case "group":
                    return getMatching(args[1], Arrays.asList("create", "delete", "add", "remove", "list", "tp", "pvp"));
                case "nametag":
                    return getMatching(args[1], Arrays.asList("hide", "show", "status"));
                case "irp":
                    return getMatching(args[1], Arrays.asList("list", "restore", "save", "info", "delete", "purge"));
                case "chunk":
                    // The chunk handler treats any word other than all, reset or info as a player
                    // name, so online names are offered next to the keywords.
                    List<String> chunkTargets = new ArrayList<>(Arrays.asList("all", "reset", "info"));
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        chunkTargets.add(p.getName());
                    }
                    return getMatching(args[1], chunkTargets);
                case "serverlock":
                    return getMatching(args[1], Arrays.asList("on", "off", "add", "remove", "list", "clear"));
                case "weather":
                    return getMatching(args[1], Arrays.asList("clear", "rain", "thunder", "status"));
                case "syt":
                    List<String> sytSubs = new ArrayList<>(Arrays.asList("set", "delete", "list"));
                    // Saved location names are offered beside set, delete and list because the syt
                    // handler teleports to any other word.
                    sytSubs.addAll(plugin.getSytLocationManager().getLocationNames());
                    return getMatching(args[1], sytSubs);
                case "creator":
                    // Online names are added because a word that is not a setting keyword or list
                    // is taken as the player whose creator mode is toggled.
                    List<String> creatorSubs = new ArrayList<>(Arrays.asList("chat", "deathmsg", "joinmsg", "advancement", "broadcast", "list"));
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        creatorSubs.add(p.getName());
                    }
                    return getMatching(args[1], creatorSubs);
                case "license":
                    return getMatching(args[1], Arrays.asList("activate", "status", "info"));
                case "tags":
                    return getMatching(args[1], Arrays.asList("random", "custom", "reset"));
                case "hardcore":
                    return getMatching(args[1], Arrays.asList("on", "off"));
                case "deathban":
                    // Any word other than remove or list is a player to ban, so online names are
                    // offered for the second position.
                    List<String> dbSubs = new ArrayList<>(Arrays.asList("remove", "list"));
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        dbSubs.add(p.getName());
                    }
                    return getMatching(args[1], dbSubs);
                case "op":
                    // Any word other than list is taken as a player to make a temporary operator.
                    List<String> opSubs = new ArrayList<>(Collections.singletonList("list"));
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        opSubs.add(p.getName());
                    }
                    return getMatching(args[1], opSubs);
                case "ipban":
                    List<String> ipSubs = new ArrayList<>(Arrays.asList("remove", "list"));
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        ipSubs.add(p.getName());
                    }
                    return getMatching(args[1], ipSubs);
                case "fake":
                    return getMatching(args[1], Arrays.asList("on", "off", "set", "info"));
            }
        } else if (args.length == 3) {
            String sub = args[0].toLowerCase();
            String subsub = args[1].toLowerCase();
            // For deathban remove, the names offered are the values of the ban map, so banned
            // players who are offline can still be completed.
            if (sub.equals("deathban") && subsub.equals("remove")) {
                List<String> names = new ArrayList<>(plugin.getAdminSystemManager().getDeathBannedPlayers().values());
                return getMatching(args[2], names);
            }
            if (sub.equals("ipban") && subsub.equals("remove")) {
                // The values of the IP ban map are the stored player labels, and they are offered
                // as names for removal.
                List<String> names = new ArrayList<>(plugin.getAdminSystemManager().getIpBans().values());
                return getMatching(args[2], names);
            }
            if (sub.equals("tags")) {
                // random and custom both need an online player. Only reset adds the all keyword.
                if (subsub.equals("random")) return getOnlinePlayerNames(args[2]);
                if (subsub.equals("custom")) return getOnlinePlayerNames(args[2]);
                if (subsub.equals("reset")) {
                    List<String> resetTargets = new ArrayList<>(Collections.singletonList("all"));
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        resetTargets.add(p.getName());
                    }
                    return getMatching(args[2], resetTargets);
                }
            } else if (sub.equals("fake")) {
                if (subsub.equals("set")) {
                    // The sample amounts all lie inside the 0 to 1600 range that the fake handler
                    // accepts.
                    return getMatching(args[2], Arrays.asList("50", "100", "250"));
                }
            } else if (sub.equals("license")) {
                if (subsub.equals("activate")) {
                    return Collections.singletonList("<key>");
                }
            } else if (sub.equals("creator")) {
                // After a setting keyword, the third word is either the state or a player name,
                // matching the two forms that handleCreatorSettingCommand accepts.
                if (subsub.equals("chat") || subsub.equals("deathmsg") || subsub.equals("joinmsg") || subsub.equals("advancement") || subsub.equals("broadcast")) {
                    List<String> creatorTargets = new ArrayList<>(Arrays.asList("on", "off"));
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        creatorTargets.add(p.getName());
                    }
                    return getMatching(args[2], creatorTargets);
                } else if (subsub.equals("list")) {
                    // no completions
                } else {
                    // Here the second word was a player name, so the third word is the on or off
                    // state.
                    return getMatching(args[2], Arrays.asList("on", "off"));
                }
            } else if (sub.equals("players")) {
                if (subsub.equals("hide") || subsub.equals("show")) {
                    return getOnlinePlayerNames(args[2]);
                }
            } else if (sub.equals("serverlock")) {
                if (subsub.equals("add") || subsub.equals("remove")) {
                    // The handler stores one player's name, so "all" and group targets are not offered.
                    return getOnlinePlayerNames(args[2]);
                }
            } else if (sub.equals("irp")) {
                // For every irp action, the third word is a username. Players with stored backups
                // come first, then online players are added, removing duplicates by exact name.
                List<String> validPlayers = new ArrayList<>();
                List<com.garbeto.rechelp.managers.IrpGuiManager.PlayerBackupSummary> summaries = plugin.getIrpGuiManager().scanPlayersWithBackups();
                for (com.garbeto.rechelp.managers.IrpGuiManager.PlayerBackupSummary s : summaries) {
                    validPlayers.add(s.username);
                }
                // also suggest online players
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // contains compares names case-sensitively, so an online name is skipped only
                    // when a backup username has exactly the same spelling.
                    if (!validPlayers.contains(p.getName())) validPlayers.add(p.getName());
                }
                return getMatching(args[2], validPlayers);
            } else if (sub.equals("kit")) {
                if (subsub.equals("give") || subsub.equals("delete")) {
                    // give and delete take an existing kit name in the third word. back takes a
                    // target there instead.
                    return getMatching(args[2], plugin.getKitManager().getKitNames());
                } else if (subsub.equals("back")) {
                    return getTargets(args[2]);
                }
            } else if (sub.equals("god")) {
                // For god, the third word is the state whatever the second word is.
                return getMatching(args[2], Arrays.asList("on", "off"));
            } else if (sub.equals("pos")) {
                if (subsub.equals("tp")) {
                    return getMatching(args[2], plugin.getPositionManager().getPositionNames());
                }
            } else if (sub.equals("gm")) {
                // For gm, the third word is the target whatever mode was typed second.
                return getTargets(args[2]);
            } else if (sub.equals("effect")) {
                if (subsub.equals("clear")) {
                    return getTargets(args[2]);
                }
            } else if (sub.equals("scene")) {
                if (subsub.equals("reset")) {
                    // Only reset is completed with existing names, because save creates a new
                    // name.
                    return getMatching(args[2], plugin.getSceneManager().getSceneNames());
                }
            } else if (sub.equals("group")) {
                // These four group actions take an existing group name as the third word. pvp
                // takes the state there instead.
                if (subsub.equals("add") || subsub.equals("remove") || subsub.equals("delete") || subsub.equals("tp")) {
                    return getMatching(args[2], plugin.getGroupManager().getGroupNames());
                } else if (subsub.equals("pvp")) {
                    return getMatching(args[2], Arrays.asList("on", "off"));
                }
            } else if (sub.equals("syt")) {
                if (subsub.equals("delete")) {
                    // syt delete completes saved location names. set takes a new name and gets no
                    // suggestions.
                    return getMatching(args[2], plugin.getSytLocationManager().getLocationNames());
                }
            } else if (sub.equals("nametag")) {
                if (subsub.equals("hide") || subsub.equals("show")) {
                    List<String> targets = new ArrayList<>();
                    targets.add("all");
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        targets.add(p.getName());
                    }
                    return getMatching(args[2], targets);
                } else if (subsub.equals("status")) {
                    return getOnlinePlayerNames(args[2]);
                }
            } else if (sub.equals("chunk")) {
                // These are sample distances offered for chunk all. The handler still clamps
                // whatever number is chosen.
                if (subsub.equals("all")) {
                    return getMatching(args[2], Arrays.asList("2", "4", "6", "8", "10", "12", "16", "20", "24", "28", "32", "35"));
                }
                if (subsub.equals("reset")) {
                    List<String> targets = new ArrayList<>(Collections.singletonList("all"));
                    for (Player p : Bukkit.getOnlinePlayers()) targets.add(p.getName());
                    return getMatching(args[2], targets);
                }
                if (subsub.equals("info")) {
                    return getOnlinePlayerNames(args[2]);
                }
                // Any other second word is treated as a player name, so the same sample distances
                // are offered for the per-player form.
                return getMatching(args[2], Arrays.asList("2", "4", "6", "8", "10", "12", "16", "20", "24", "28", "32", "35"));
            }
        } else if (args.length == 4) {
            String sub = args[0].toLowerCase();
            String subsub = args[1].toLowerCase();
            if (sub.equals("tags")) {
                if (subsub.equals("custom")) {
                    return Collections.singletonList("<name>");
                }
            } else if (sub.equals("creator")) {
                if (subsub.equals("chat") || subsub.equals("deathmsg") || subsub.equals("joinmsg") || subsub.equals("advancement") || subsub.equals("broadcast")) {
                    return getMatching(args[3], Arrays.asList("on", "off"));
                }
            } else if (sub.equals("kit") && subsub.equals("give")) {
                return getTargets(args[3]);
            } else if (sub.equals("pos") && subsub.equals("tp")) {
                return getTargets(args[3]);
            } else if (sub.equals("irp") && (subsub.equals("restore") || subsub.equals("info") || subsub.equals("delete"))) {
                // Resolves the typed username the same way restore does. It first tries a
                // case-insensitive match among players with backups, then falls back to
                // getUuidForPlayer.
                String username = args[2];
                UUID uuid = null;
                List<com.garbeto.rechelp.managers.IrpGuiManager.PlayerBackupSummary> summaries = plugin.getIrpGuiManager().scanPlayersWithBackups();
                for (com.garbeto.rechelp.managers.IrpGuiManager.PlayerBackupSummary s : summaries) {
                    if (s.username.equalsIgnoreCase(username)) {
                        uuid = s.uuid;
                        break;
                    }
                }
                if (uuid == null) {
                    uuid = getUuidForPlayer(username);
                }
                if (uuid != null) {
                    // Snapshots are loaded from storage each time completion is requested at this
                    // position, and their IDs are offered for the fourth word.
                    List<com.garbeto.rechelp.models.PlayerStateSnapshot> snaps = plugin.getInventoryRollbackManager().getStorage().loadSnapshots(uuid);
                    List<String> ids = new ArrayList<>();
                    for (com.garbeto.rechelp.models.PlayerStateSnapshot s : snaps) {
                        ids.add(s.getSnapshotId());
                    }
                    return getMatching(args[3], ids);
                }
            } else if (sub.equals("group") && (subsub.equals("add") || subsub.equals("remove"))) {
                // For group add and remove, the fourth word is the player and must be online.
                return getOnlinePlayerNames(args[3]);
            } else if (sub.equals("group") && subsub.equals("pvp")) {
                return getMatching(args[3], plugin.getGroupManager().getGroupNames());
            } else if (sub.equals("group") && subsub.equals("tp")) {
                // The destination player for group tp must be online, so only online names are
                // offered.
                return getOnlinePlayerNames(args[3]);
            }
        }

        return completions;
    }

    /**
     * Maps a subcommand to the node used to filter first-word completions. Anything unlisted falls
     * back to rechelp.admin. The irp and chunk handlers check finer nodes such as rechelp.irp.list
     * or rechelp.chunk.all on top of this node.
     */
    private String getPermissionForSub(String sub) {
        switch (sub) {
            case "info": return "rechelp.info";
            case "start":
            case "stop":
            case "day":
            case "night": return "rechelp.start";
            case "chat": return "rechelp.chat";
            case "players": return "rechelp.players";
            case "kit": return "rechelp.kit";
            case "pvp": return "rechelp.pvp";
            case "reset": return "rechelp.reset";
            case "cleardrops": return "rechelp.cleardrops";
            case "clearentities": return "rechelp.clearentities";
            case "freeze":
            case "unfreeze": return "rechelp.freeze";
            case "god": return "rechelp.god";
            case "pos": return "rechelp.pos";
            case "gm": return "rechelp.gamemode";
            case "effect": return "rechelp.effect";
            case "scene": return "rechelp.scene";
            case "group": return "rechelp.group";
            case "nametag": return "rechelp.nametag";
            case "undo": return "rechelp.undo";
            case "irp": return "rechelp.irp";
            case "chunk": return "rechelp.chunk";
            case "serverlock": return "rechelp.serverlock";
            case "weather": return "rechelp.weather";
            case "syt": return "rechelp.syt";
            case "creator": return "rechelp.creator";
            case "license": return "rechelp.license";
            case "tags": return "rechelp.tags";
            case "hardcore": return "rechelp.hardcore";
            case "deathban": return "rechelp.deathban";
            case "op": return "rechelp.op";
            case "ipban": return "rechelp.ipban";
            case "fake": return "rechelp.fake";
            case "account": return "rechelp.account";
            default: return "rechelp.admin";
        }
    }

    /**
     * A case-insensitive prefix filter that keeps each option's own spelling. For example, input
     * Ho against hide and Hoster returns only Hoster. Empty input matches every option.
     */
    private List<String> getMatching(String input, Collection<String> options) {
        String prefix = input.toLowerCase();
        List<String> matches = new ArrayList<>();
        for (String opt : options) {
            if (opt.toLowerCase().startsWith(prefix)) {
                matches.add(opt);
            }
        }
        return matches;
    }

    /**
     * Same prefix rule as getMatching, applied to current online player names.
     */
    private List<String> getOnlinePlayerNames(String input) {
        String prefix = input.toLowerCase();
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase().startsWith(prefix)) {
                names.add(p.getName());
            }
        }
        return names;
    }

    /**
     * Builds the target words that the handlers' usage texts describe: all, then group:name for
     * each group, then online names. For example, with groups red and blue, input g offers
     * group:red and group:blue but not all.
     */
    private List<String> getTargets(String input) {
        List<String> candidates = new ArrayList<>();
        candidates.add("all");
        for (String gName : plugin.getGroupManager().getGroupNames()) {
            candidates.add("group:" + gName);
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            candidates.add(p.getName());
        }
        return getMatching(input, candidates);
    }

    /**
     * There is no top-level permission check. Each action checks its own rechelp.irp node, and a
     * missing or unknown action reaches its usage text without any check.
     */
    private void handleIrpCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp irp <list|restore|save|info|delete|purge> ...");
            return;
        }

        String action = args[1].toLowerCase();
        switch (action) {
            case "list":
                if (!hasPermission(sender, "rechelp.irp.list")) return;
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp irp list <player> [page]");
                    return;
                }
                String targetName = args[2];
                // Resolution accepts offline names through getUuidForPlayer, so snapshots of
                // players who are not online can still be listed.
                UUID targetUuid = getUuidForPlayer(targetName);
                if (targetUuid == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + targetName + "\" not found or has never played on this server.");
                    return;
                }

                List<com.garbeto.rechelp.models.PlayerStateSnapshot> snapshots = plugin.getInventoryRollbackManager().getStorage().loadSnapshots(targetUuid);
                if (snapshots.isEmpty()) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§7No snapshots found for player " + targetName + ".");
                    return;
                }

                // Pages below 1 are raised to 1, while non-numeric pages are rejected outright.
                int page = 1;
                if (args.length >= 4) {
                    try {
                        page = Integer.parseInt(args[3]);
                        if (page < 1) page = 1;
                    } catch (NumberFormatException e) {
                        sender.sendMessage(plugin.getMessagePrefix() + "§cPage must be a positive integer.");
                        return;
                    }
                }

                int pageSize = 5;
                // Empty lists returned earlier, so totalPages is at least 1. For example, 12
                // snapshots give ceil(12/5) = 3 pages. Page 3 shows indices 10 and 11, and page 9
                // is clamped to 3.
                int totalPages = (int) Math.ceil((double) snapshots.size() / pageSize);
                if (page > totalPages) page = totalPages;

                sender.sendMessage("§e=== §6Inventory Rollback - " + targetName + " (Page " + page + "/" + totalPages + ") §e===");
                int startIndex = (page - 1) * pageSize;
                int endIndex = Math.min(startIndex + pageSize, snapshots.size());

                for (int i = startIndex; i < endIndex; i++) {
                    com.garbeto.rechelp.models.PlayerStateSnapshot s = snapshots.get(i);
                    String timestamp = plugin.getInventoryRollbackManager().formatTimestamp(s.getTimestamp());
                    sender.sendMessage("§b#" + s.getSnapshotId() + " §7| §e" + s.getReason() + " §7| §f" + timestamp);
                }
                sender.sendMessage("§e=========================");
                break;

            case "save":
                if (!hasPermission(sender, "rechelp.irp.save")) return;
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp irp save <player>");
                    return;
                }
                String playerName = args[2];
                Player player = Bukkit.getPlayerExact(playerName);
                if (player == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + playerName + "\" must be online to save a snapshot.");
                    return;
                }

                // The snapshot is stored with the reason MANUAL. A null result is the only failure
                // signal, and it is reported without any further detail.
                com.garbeto.rechelp.models.PlayerStateSnapshot manual = plugin.getInventoryRollbackManager().createSnapshot(player, "MANUAL");
                if (manual != null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully saved manual snapshot §b#" + manual.getSnapshotId() + "§a for " + player.getName() + ".");
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cFailed to save snapshot for " + player.getName() + ".");
                }
                break;

            case "info":
                if (!hasPermission(sender, "rechelp.irp.info")) return;
                if (args.length < 4) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp irp info <player> <snapshot-id>");
                    return;
                }
                String infoName = args[2];
                String snapId = args[3];
                UUID infoUuid = getUuidForPlayer(infoName);
                if (infoUuid == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + infoName + "\" not found.");
                    return;
                }

                List<com.garbeto.rechelp.models.PlayerStateSnapshot> infoSnaps = plugin.getInventoryRollbackManager().getStorage().loadSnapshots(infoUuid);
                com.garbeto.rechelp.models.PlayerStateSnapshot foundSnap = null;
                for (com.garbeto.rechelp.models.PlayerStateSnapshot s : infoSnaps) {
                    // Snapshot IDs are compared ignoring case, which is why the info header can
                    // upper-case the ID it found.
                    if (s.getSnapshotId().equalsIgnoreCase(snapId)) {
                        foundSnap = s;
                        break;
                    }
                }

                if (foundSnap == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cSnapshot with ID \"" + snapId + "\" not found for player " + infoName + ".");
                    return;
                }

                String formattedTime = plugin.getInventoryRollbackManager().formatTimestamp(foundSnap.getTimestamp());
                sender.sendMessage("§e=== §6Snapshot #" + foundSnap.getSnapshotId().toUpperCase() + " Info §e===");
                sender.sendMessage("§fPlayer: §b" + foundSnap.getUsername());
                sender.sendMessage("§fReason: §e" + foundSnap.getReason());
                sender.sendMessage("§fDate/Time: §f" + formattedTime);
                sender.sendMessage("§fWorld: §a" + foundSnap.getWorldName());
                sender.sendMessage("§fHealth: §c" + String.format("%.1f", foundSnap.getHealth()) + "/" + String.format("%.1f", foundSnap.getMaxHealth()));
                sender.sendMessage("§fHunger: §6" + foundSnap.getFoodLevel() + " §7(Sat: " + String.format("%.1f", foundSnap.getSaturation()) + ")");
                sender.sendMessage("§fXP Level: §a" + foundSnap.getXpLevel() + " §7(Total XP: " + foundSnap.getTotalExperience() + ")");

                // Counts the non-empty stacks across storage, armor and extra slots, skipping null
                // entries and air, to give one occupancy number.
                int slots = 0;
                for (org.bukkit.inventory.ItemStack item : foundSnap.getStorageContents()) {
                    if (item != null && !item.getType().isAir()) slots++;
                }
                for (org.bukkit.inventory.ItemStack item : foundSnap.getArmorContents()) {
                    if (item != null && !item.getType().isAir()) slots++;
                }
                for (org.bukkit.inventory.ItemStack item : foundSnap.getExtraContents()) {
                    if (item != null && !item.getType().isAir()) slots++;
                }
                sender.sendMessage("§fOccupied Slots: §d" + slots);
                sender.sendMessage("§e=========================");
                break;

            case "restore":
                if (!hasPermission(sender, "rechelp.irp.restore")) return;
                // restore has three forms. With no player it opens the player list GUI at page 1.
                // With a player it opens that player's snapshot GUI. With a player and an ID it
                // restores directly. Both GUI forms need a player sender.
                if (args.length == 2) {
                    if (!(sender instanceof Player)) {
                        sender.sendMessage(plugin.getMessagePrefix() + "§cUsage from console: /rechelp irp restore <player> <snapshot-id>");
                        return;
                    }
                    plugin.getIrpGuiManager().openPlayersGui((Player) sender, 1);
                    return;
                } else if (args.length == 3) {
                    if (!(sender instanceof Player)) {
                        sender.sendMessage(plugin.getMessagePrefix() + "§cUsage from console: /rechelp irp restore <player> <snapshot-id>");
                        return;
                    }
                    String guiPlayerName = args[2];
                    UUID guiPlayerUuid = null;
                    // Backup usernames are matched first, so a stored name is found even when the
                    // server's name lookup would resolve it differently.
                    List<com.garbeto.rechelp.managers.IrpGuiManager.PlayerBackupSummary> summaries = plugin.getIrpGuiManager().scanPlayersWithBackups();
                    for (com.garbeto.rechelp.managers.IrpGuiManager.PlayerBackupSummary s : summaries) {
                        if (s.username.equalsIgnoreCase(guiPlayerName)) {
                            guiPlayerUuid = s.uuid;
                            break;
                        }
                    }
                    if (guiPlayerUuid == null) {
                        guiPlayerUuid = getUuidForPlayer(guiPlayerName);
                    }
                    // The GUI opens only when the resolved player has at least one stored
                    // snapshot. Otherwise the sender is told that no backups exist.
                    if (guiPlayerUuid != null && !plugin.getInventoryRollbackManager().getStorage().loadSnapshots(guiPlayerUuid).isEmpty()) {
                        plugin.getIrpGuiManager().openPlayerDataGui((Player) sender, guiPlayerUuid);
                        return;
                    } else {
                        sender.sendMessage(plugin.getMessagePrefix() + "§cNo IRP backups found for player: " + guiPlayerName);
                        return;
                    }
                }

                String restoreName = args[2];
                String restoreSnapId = args[3];
                UUID restoreUuid = null;
                // Resolution uses the same backup-first order as the three-argument form. It fails
                // only when both lookups return null.
                List<com.garbeto.rechelp.managers.IrpGuiManager.PlayerBackupSummary> allSummaries = plugin.getIrpGuiManager().scanPlayersWithBackups();
                for (com.garbeto.rechelp.managers.IrpGuiManager.PlayerBackupSummary s : allSummaries) {
                    if (s.username.equalsIgnoreCase(restoreName)) {
                        restoreUuid = s.uuid;
                        break;
                    }
                }
                if (restoreUuid == null) {
                    restoreUuid = getUuidForPlayer(restoreName);
                }
                if (restoreUuid == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + restoreName + "\" not found.");
                    return;
                }

                // The target must be online, and the online player is found by the typed name
                // rather than by the UUID resolved above.
                Player restorePlayer = Bukkit.getPlayerExact(restoreName);
                if (restorePlayer == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer must be online to restore their inventory.");
                    return;
                }

                List<com.garbeto.rechelp.models.PlayerStateSnapshot> snaps = plugin.getInventoryRollbackManager().getStorage().loadSnapshots(restoreUuid);
                com.garbeto.rechelp.models.PlayerStateSnapshot targetSnap = null;
                for (com.garbeto.rechelp.models.PlayerStateSnapshot s : snaps) {
                    if (s.getSnapshotId().equalsIgnoreCase(restoreSnapId)) {
                        targetSnap = s;
                        break;
                    }
                }

                if (targetSnap == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cSnapshot with ID \"" + restoreSnapId + "\" not found for player " + restoreName + ".");
                    return;
                }

                // restoreSnapshot receives the sender's name with the target and snapshot. It
                // returns null on success or a reason text, which is shown after the error prefix.
                String failReason = plugin.getInventoryRollbackManager().restoreSnapshot(sender.getName(), restorePlayer, targetSnap);
                if (failReason == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully restored snapshot §b#" + targetSnap.getSnapshotId() + "§a for " + restorePlayer.getName() + ".");
                    restorePlayer.sendMessage(plugin.getMessagePrefix() + "§aYour inventory and stats have been restored to a snapshot from: §f" + plugin.getInventoryRollbackManager().formatTimestamp(targetSnap.getTimestamp()) + ".");
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cFailed to restore snapshot: " + failReason);
                }
                break;

            case "delete":
                if (!hasPermission(sender, "rechelp.irp.delete")) return;
                if (args.length < 4) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp irp delete <player> <snapshot-id>");
                    return;
                }
                String delPlayer = args[2];
                String delSnapId = args[3];
                // delete resolves the player only through getUuidForPlayer, with no lookup among
                // backup usernames first.
                UUID delUuid = getUuidForPlayer(delPlayer);
                if (delUuid == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + delPlayer + "\" not found.");
                    return;
                }
                try {
                    // A missing ID is reported as not found rather than deleted.
                    if (!plugin.getInventoryRollbackManager().getStorage().deleteSnapshot(delUuid, delSnapId)) {
                        sender.sendMessage(plugin.getMessagePrefix() + "§cSnapshot with ID \"" + delSnapId + "\" not found for player " + delPlayer + ".");
                        break;
                    }
                    sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully deleted snapshot §b#" + delSnapId.toUpperCase() + "§a for " + delPlayer + ".");
                } catch (IOException e) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cFailed to delete snapshot: " + e.getMessage());
                }
                break;

            case "purge":
                // purge is gated by the same rechelp.irp.delete node as single deletes.
                if (!hasPermission(sender, "rechelp.irp.delete")) return;
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp irp purge <player>");
                    return;
                }
                String purgePlayer = args[2];
                UUID purgeUuid = getUuidForPlayer(purgePlayer);
                if (purgeUuid == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + purgePlayer + "\" not found.");
                    return;
                }

                // A player must send the same purge twice within 15 seconds. The first call arms
                // the maps, and a second call naming the same player, ignoring case, within 15000
                // ms purges and clears them. For example, calls at 0 s and 9 s purge, while a
                // second call at 20 s only re-arms with a new time.
                if (sender instanceof Player) {
                    UUID senderUuid = ((Player) sender).getUniqueId();
                    long now = System.currentTimeMillis();
                    if (purgeConfirmations.containsKey(senderUuid) && purgeConfirmations.get(senderUuid).equalsIgnoreCase(purgePlayer)) {
                        long lastTime = purgeConfirmationTimes.getOrDefault(senderUuid, 0L);
                        if (now - lastTime < 15000) {
                            plugin.getInventoryRollbackManager().getStorage().purgeSnapshots(purgeUuid);
                            sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully purged all snapshots for " + purgePlayer + ".");
                            purgeConfirmations.remove(senderUuid);
                            purgeConfirmationTimes.remove(senderUuid);
                            return;
                        }
                    }
                    // This is reached on a first request, an expired one or a request naming a
                    // different player. Each overwrites the pending target and time for this
                    // sender.
                    purgeConfirmations.put(senderUuid, purgePlayer);
                    purgeConfirmationTimes.put(senderUuid, now);
                    sender.sendMessage(plugin.getMessagePrefix() + "§cWARNING: This will delete ALL snapshots for " + purgePlayer + ". Run the command §f/rechelp irp purge " + purgePlayer + "§c again within 15 seconds to confirm.");
                } else {
                    // Console has no UUID to key a confirmation by, so its purge runs immediately.
                    plugin.getInventoryRollbackManager().getStorage().purgeSnapshots(purgeUuid);
                    sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully purged all snapshots for " + purgePlayer + ".");
                }
                break;

            default:
                sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid irp subcommand. Use list, restore, save, info, delete, or purge.");
                break;
        }
    }

    /**
     * Prefers an online player's UUID. Otherwise it uses the server's offline-player lookup and
     * returns its UUID whenever that UUID is non-null, whether or not the player has joined
     * before. Null comes back only when that lookup yields no UUID.
     */
    private UUID getUuidForPlayer(String name) {
        Player onlineP = Bukkit.getPlayerExact(name);
        if (onlineP != null) {
            return onlineP.getUniqueId();
        }
        org.bukkit.OfflinePlayer offlineP = Bukkit.getOfflinePlayer(name);
        if (offlineP.hasPlayedBefore() || offlineP.getUniqueId() != null) {
            return offlineP.getUniqueId();
        }
        return null;
    }

    private void handleChunkCommand(CommandSender sender, String[] args) {
        // The action word is read before the manager check. With fewer than two arguments, only
        // the usage text is sent.
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp chunk <player|all|reset|info> ...");
            return;
        }

        String sub = args[1].toLowerCase();
        com.garbeto.rechelp.managers.ChunkManager cm = plugin.getChunkManager();
        // Runs before any permission check. A missing or disabled chunk manager stops every chunk
        // action with the same configuration message.
        if (cm == null || !cm.isEnabled()) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cChunk Manager is currently disabled in configuration.");
            return;
        }

        if (sub.equals("all")) {
            if (!hasPermission(sender, "rechelp.chunk.all")) return;
            if (args.length < 3) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp chunk all <distance>");
                return;
            }
            int requested;
            try {
                requested = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid distance number.");
                return;
            }

            // Clamps the request into the manager's minimum and maximum, then to the server view
            // distance. For example, with a minimum of 2, a maximum of 10 and a server distance of
            // 8, a request of 14 becomes 10 and then 8, while a request of 6 stays 6.
            int safeReq = Math.max(cm.getMinimumDistance(), Math.min(requested, cm.getMaximumDistance()));
            int serverMax = Bukkit.getViewDistance();
            int applied = Math.min(safeReq, serverMax);

                cm.setGlobalViewDistance(applied);
                // Picks the message. Any request above 10 gets the fixed text about a maximum of
                // 10. Otherwise, a clamped value above the server distance is reported as a server
                // limit, and anything else gets a plain success message.
                if (requested > 10) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§eRequested: §f" + requested);
                    sender.sendMessage(plugin.getMessagePrefix() + "§eApplied: §f" + applied);
                    sender.sendMessage(plugin.getMessagePrefix() + "§eReason: §fMaximum allowed distance is 10.");
                } else if (safeReq > serverMax) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§eRequested: §f" + safeReq + " Chunks");
                    sender.sendMessage(plugin.getMessagePrefix() + "§eApplied: §f" + applied + " Chunks");
                    sender.sendMessage(plugin.getMessagePrefix() + "§eReason: §fLimited by server configuration.");
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§aChanged View Distance for " + Bukkit.getOnlinePlayers().size() + " players.");
                }
        } else if (sub.equals("reset")) {
            if (!hasPermission(sender, "rechelp.chunk.reset")) return;
            if (args.length < 3) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp chunk reset <player|all>");
                return;
            }
            // all calls the manager's bulk reset. Any other word is treated as one player's name.
            if (args[2].toLowerCase().equals("all")) {
                cm.resetAllViewDistances();
                sender.sendMessage(plugin.getMessagePrefix() + "§aRestored default View Distance.");
            } else {
                // getPlayer here matches by name prefix, unlike the getPlayerExact lookups in most
                // other handlers, so a partial name can select a player.
                Player p = Bukkit.getPlayer(args[2]);
                if (p == null || !p.isOnline()) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer " + args[2] + " is not online.");
                    return;
                }
                cm.resetPlayerViewDistance(p);
                sender.sendMessage(plugin.getMessagePrefix() + "§aRestored default View Distance for " + p.getName() + ".");
            }
        } else if (sub.equals("info")) {
            if (!hasPermission(sender, "rechelp.chunk.info")) return;
            if (args.length < 3) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp chunk info <player>");
                return;
            }
            Player p = Bukkit.getPlayer(args[2]);
            if (p == null || !p.isOnline()) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer " + args[2] + " is not online.");
                return;
            }
            // Compares the player's own distance, the server default and the world's distance, and
            // says whether the manager holds a forced value for this UUID.
            int playerDistance = p.getViewDistance();
            int serverDefault = Bukkit.getViewDistance();
            int worldMax = p.getWorld().getViewDistance();
            boolean hasForced = cm.hasForcedDistance(p.getUniqueId());

            sender.sendMessage("§ePlayer: §f" + p.getName());
            sender.sendMessage("§eCurrent View Distance: §f" + playerDistance + " Chunks");
            sender.sendMessage("§eServer Default: §f" + serverDefault + " Chunks");
            sender.sendMessage("§eServer Maximum: §f" + worldMax + " Chunks");
            sender.sendMessage("§eUsing Forced Distance: §f" + (hasForced ? "YES" : "NO"));
        } else {
            // Any other second word is a player name. This form is gated by the plain
            // rechelp.chunk node, with no finer node.
            if (!hasPermission(sender, "rechelp.chunk")) return;
            if (args.length < 3) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp chunk <player> <distance>");
                return;
            }
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null || !target.isOnline()) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer " + args[1] + " is not online.");
                return;
            }
            int requested;
            try {
                requested = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid distance number.");
                return;
            }

            int safeReq = Math.max(cm.getMinimumDistance(), Math.min(requested, cm.getMaximumDistance()));
            // The per-player limit is the target's world view distance, whereas chunk all uses the
            // server-wide distance.
            int worldMax = target.getWorld().getViewDistance();
            int applied = Math.min(safeReq, worldMax);

                cm.setPlayerViewDistance(target, applied);
                if (requested > 10) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§eRequested: §f" + requested);
                    sender.sendMessage(plugin.getMessagePrefix() + "§eApplied: §f" + applied);
                    sender.sendMessage(plugin.getMessagePrefix() + "§eReason: §fMaximum allowed distance is 10.");
                } else if (safeReq > worldMax) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§eRequested: §f" + safeReq + " Chunks");
                    sender.sendMessage(plugin.getMessagePrefix() + "§eApplied: §f" + applied + " Chunks");
                    sender.sendMessage(plugin.getMessagePrefix() + "§eReason: §fLimited by server configuration.");
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§aChanged " + target.getName() + "'s View Distance to " + applied + " Chunks.");
                }
        }
    }

    private void handleServerLockCommand(CommandSender sender, String[] args) {
        // One node covers every action, including viewing and clearing the allow list.
        if (!hasPermission(sender, "rechelp.serverlock")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp serverlock <on|off|add|remove|list|clear> [player]");
            return;
        }

        String action = args[1].toLowerCase();
        ServerLockManager slm = plugin.getServerLockManager();

        switch (action) {
            case "on":
                slm.setEnabled(true);
                sender.sendMessage(plugin.getMessagePrefix() + "§aServer Lock has been §eENABLED§a. Only allowed players can join.");
                break;
            case "off":
                slm.setEnabled(false);
                sender.sendMessage(plugin.getMessagePrefix() + "§aServer Lock has been §cDISABLED§a. Everyone can join normally.");
                break;
            case "add":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp serverlock add <player>");
                    return;
                }
                String addPlayerName = args[2];
                // Players are resolved by name, including offline ones, so they can be allowed
                // before they have ever joined.
                UUID addPlayerUuid = getUuidForPlayer(addPlayerName);
                if (addPlayerUuid == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cCould not resolve player \"" + addPlayerName + "\".");
                    return;
                }
                // Checking the list first avoids a second entry and lets the sender know the
                // player was already allowed.
                if (slm.isAllowed(addPlayerUuid)) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§ePlayer \"" + addPlayerName + "\" is already on the allow list.");
                } else {
                    // The typed name is stored beside the UUID so that list can show a readable
                    // name later.
                    slm.addPlayer(addPlayerUuid, addPlayerName);
                    sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully added §b" + addPlayerName + "§a to the allow list.");
                }
                break;
            case "remove":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp serverlock remove <player>");
                    return;
                }
                String remPlayerName = args[2];
                UUID remPlayerUuid = getUuidForPlayer(remPlayerName);
                if (remPlayerUuid == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cCould not resolve player \"" + remPlayerName + "\".");
                    return;
                }
                if (!slm.isAllowed(remPlayerUuid)) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + remPlayerName + "\" is not on the allow list.");
                } else {
                    slm.removePlayer(remPlayerUuid);
                    sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully removed §b" + remPlayerName + "§a from the allow list.");
                }
                break;
            case "list":
                List<UUID> allowed = slm.getAllowedPlayers();
                if (allowed.isEmpty()) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§7The allowed player list is currently empty.");
                    return;
                }
                sender.sendMessage("§8━━━━━━━━━━━━━━━━━━━━");
                sender.sendMessage("§eAllowed Players List:");
                for (UUID uuid : allowed) {
                    // Uses the stored name when there is one, and falls back to the raw UUID text
                    // for entries saved without a name.
                    String name = slm.getPlayerName(uuid);
                    sender.sendMessage("§7• §f" + (name != null ? name : uuid.toString()));
                }
                sender.sendMessage("§8━━━━━━━━━━━━━━━━━━━━");
                break;
            case "clear":
                // Clears the allow list only. Whether the lock is on is left unchanged.
                slm.clearAllowedPlayers();
                sender.sendMessage(plugin.getMessagePrefix() + "§aAllowed players list cleared successfully.");
                break;
            default:
                sender.sendMessage(plugin.getMessagePrefix() + "§cUnknown action. Use on, off, add, remove, list, clear.");
                break;
        }
    }

    private void handleWeatherCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.weather")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp weather <clear|rain|thunder|status>");
            return;
        }

        String action = args[1].toLowerCase();
        switch (action) {
            case "clear":
                // Each preset is applied by the weather manager, and the reply claims all worlds,
                // matching the day and night commands.
                plugin.getWeatherManager().setClear();
                sender.sendMessage(plugin.getMessagePrefix() + "§aWeather set to Clear across all worlds.");
                break;
            case "rain":
                plugin.getWeatherManager().setRain();
                sender.sendMessage(plugin.getMessagePrefix() + "§aWeather set to Rain across all worlds.");
                break;
            case "thunder":
                plugin.getWeatherManager().setThunder();
                sender.sendMessage(plugin.getMessagePrefix() + "§aWeather set to Thunderstorm across all worlds.");
                break;
            case "status":
                // Console has no world of its own, so status reports on the first entry of the
                // server's world list.
                org.bukkit.World targetWorld = (sender instanceof Player) ? ((Player) sender).getWorld() : Bukkit.getWorlds().get(0);
                String status = plugin.getWeatherManager().getWeatherStatus(targetWorld);
                sender.sendMessage(plugin.getMessagePrefix() + "§7Current weather in §f" + targetWorld.getName() + "§7: " + status);
                break;
            default:
                sender.sendMessage(plugin.getMessagePrefix() + "§cUnknown weather action. Use clear, rain, thunder, or status.");
                break;
        }
    }

    private void handleSytCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.syt")) return;
        if (args.length < 2) {
            // The handler checks rechelp.syt once. Any second word other than set, delete or list
            // is treated as a location name to teleport to.
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp syt <set|delete|list|name> [name]");
            return;
        }

        String action = args[1].toLowerCase();
        SytLocationManager slm = plugin.getSytLocationManager();

        if (action.equals("set")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cConsole cannot set locations.");
                return;
            }
            if (args.length < 3) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp syt set <name>");
                return;
            }
            // Names are lower-cased on set, delete and teleport alike, so Spawn and spawn refer to
            // the same location.
            String name = args[2].toLowerCase();
            // Reserved words are refused because /rh syt <word> teleports to a location only when
            // the word is not one of these keywords. A location called list could otherwise never
            // be reached.
            if (name.equals("set") || name.equals("delete") || name.equals("list")) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cCannot use reserved keyword as location name.");
                return;
            }
            slm.setLocation(name, ((Player) sender).getLocation());
            sender.sendMessage(plugin.getMessagePrefix() + "§aSaved SYT Location \"§f" + name + "§a\" successfully.");
        } else if (action.equals("delete")) {
            if (args.length < 3) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp syt delete <name>");
                return;
            }
            String name = args[2].toLowerCase();
            if (!slm.exists(name)) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cLocation \"§f" + name + "§c\" does not exist.");
                return;
            }
            slm.deleteLocation(name);
            sender.sendMessage(plugin.getMessagePrefix() + "§aDeleted SYT Location \"§f" + name + "§a\" successfully.");
        } else if (action.equals("list")) {
            List<String> locationNames = slm.getLocationNames();
            if (locationNames.isEmpty()) {
                sender.sendMessage(plugin.getMessagePrefix() + "§7No SYT locations saved yet.");
                return;
            }
            sender.sendMessage("§8━━━━━━━━━━━━━━━━━━━━");
            sender.sendMessage("§eSaved SYT Locations:");
            for (String locationName : locationNames) {
                Location location = slm.getLocation(locationName);
                if (location != null) {
                    // Casting truncates toward zero, so a coordinate of -3.7 is shown as -3 and
                    // 12.9 as 12.
                    sender.sendMessage("§7• §f" + locationName + " §7(" + location.getWorld().getName() + ": " + (int)location.getX() + ", " + (int)location.getY() + ", " + (int)location.getZ() + ")");
                } else {
                    sender.sendMessage("§7• §f" + locationName + " §8(World offline/unloaded)");
                }
            }
            sender.sendMessage("§8━━━━━━━━━━━━━━━━━━━━");
        } else {
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cConsole cannot teleport.");
                return;
            }
            // action is the lower-cased second argument, which matches how names were stored by
            // set.
            String name = action;
            if (!slm.exists(name)) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cLocation \"§f" + name + "§c\" does not exist.");
                return;
            }
            // exists can be true while getLocation is null. The list branch treats that case as
            // the world being offline or unloaded, and here it gets its own message.
            Location location = slm.getLocation(name);
            if (location == null) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cCould not load world or location for \"§f" + name + "§c\".");
                return;
            }
            // A riding tag display would make the server refuse the teleport; the tag is rebuilt
            // after it.
            ((Player) sender).eject();
            ((Player) sender).teleport(location);
            sender.sendMessage(plugin.getMessagePrefix() + "§aTeleported to \"§f" + name + "§a\".");
        }
    }

    private void sendFeedback(CommandSender sender, String message) {
        // The reply is withheld when the sender is a player in creator mode, including a player
        // who has just enabled it on themselves. Console always receives it.
        if (!(sender instanceof Player) || !plugin.getCreatorModeManager().isCreatorModeActive((Player) sender)) {
            sender.sendMessage(message);
        }
    }

    private void handleCreatorCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.creator")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp creator <player> <on|off>");
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp creator <chat|deathmsg|joinmsg|advancement|broadcast> [player] <on|off>");
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp creator list");
            return;
        }

        String firstArg = args[1].toLowerCase();
        // Lists the names from the creator config list. Online players are read from live state,
        // offline players from config.
        if (firstArg.equals("list")) {
            sender.sendMessage("§e=== §6Creators in Creator Mode §e===");
            List<String> creatorsList = plugin.getCreatorModeManager().getCreatorsConfigList();
            if (creatorsList.isEmpty()) {
                sender.sendMessage("§7No creators registered.");
            } else {
                for (String name : creatorsList) {
                    Player p = Bukkit.getPlayerExact(name);
                    String status = p != null ? "§aOnline" : "§cOffline";
                    // Every flag defaults to false, so an offline creator with no config entries
                    // shows every feature as OFF.
                    boolean cChat = false, cDeath = false, cJoin = false, cAdv = false, cBroad = false, cGod = false;
                    if (p != null) {
                        cChat = plugin.getCreatorModeManager().isCreatorChatEnabled(p);
                        cDeath = plugin.getCreatorModeManager().isCreatorDeathMsgEnabled(p);
                        cJoin = plugin.getCreatorModeManager().isCreatorJoinMsgEnabled(p);
                        cAdv = plugin.getCreatorModeManager().isCreatorAdvancementEnabled(p);
                        cBroad = plugin.getCreatorModeManager().isCreatorBroadcastEnabled(p);
                        cGod = plugin.getGodModeManager().isGodModeActive(p);
                    } else {
                        // check offline config
                        String path = "creators." + name.toLowerCase() + ".";
                        // Offline values are read under creators.<lower-cased name>. The God Mode
                        // column takes its offline value from the enabled key rather than from the
                        // live god-mode check used for online players.
                        cChat = plugin.getConfig().getBoolean(path + "chat", false);
                        cDeath = plugin.getConfig().getBoolean(path + "deathmsg", false);
                        cJoin = plugin.getConfig().getBoolean(path + "joinmsg", false);
                        cAdv = plugin.getConfig().getBoolean(path + "advancement", false);
                        cBroad = plugin.getConfig().getBoolean(path + "broadcast", false);
                        cGod = plugin.getConfig().getBoolean(path + "enabled", false);
                    }
                    // Every listed name is shown with Creator Mode Enabled, followed by its
                    // feature flags and an Online or Offline tag.
                    sender.sendMessage("§7• §b" + name + " §7- Creator Mode: §aEnabled§7, Chat: " + (cChat ? "§aON" : "§cOFF") + "§7, DeathMsg: " + (cDeath ? "§aON" : "§cOFF") + "§7, JoinMsg: " + (cJoin ? "§aON" : "§cOFF") + "§7, Advancement: " + (cAdv ? "§aON" : "§cOFF") + "§7, Broadcast: " + (cBroad ? "§aON" : "§cOFF") + "§7, God Mode: " + (cGod ? "§aENABLED" : "§cDISABLED") + " §8(" + status + "§8)");
                }
            }
            sender.sendMessage("§e==============================");
            return;
        }

        // These five words select a feature toggle instead of naming a player.
        if (firstArg.equals("chat") || firstArg.equals("deathmsg") || firstArg.equals("joinmsg") || firstArg.equals("advancement") || firstArg.equals("broadcast")) {
            handleCreatorSettingCommand(sender, firstArg, args);
            return;
        }

        // Otherwise the second word is a player who must be online. That player is checked before
        // the state argument.
        String playerName = args[1];
        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + playerName + "\" is offline.");
            return;
        }
        if (args.length < 3) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp creator <player> <on|off>");
            return;
        }
        String action = args[2].toLowerCase();
        if (!action.equals("on") && !action.equals("off")) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid state. Use 'on' or 'off'.");
            return;
        }

        if (action.equals("on")) {
            // The manager receives both the target and the sender, and the confirmation goes
            // through sendFeedback.
            plugin.getCreatorModeManager().enableCreatorMode(target, sender);
            sendFeedback(sender, plugin.getMessagePrefix() + "§aCreator Mode ENABLED for " + target.getName() + ".");
        } else {
            plugin.getCreatorModeManager().disableCreatorMode(target, sender);
            sendFeedback(sender, plugin.getMessagePrefix() + "§aCreator Mode DISABLED for " + target.getName() + ".");
        }
    }

    /**
     * Has two forms. With exactly three arguments, the sender is the target and args[2] is the
     * state, as in /rh creator chat on. With four or more, args[2] names the player and args[3]
     * the state, as in /rh creator chat <player> off.
     */
    private void handleCreatorSettingCommand(CommandSender sender, String setting, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp creator " + setting + " [player] <on|off>");
            return;
        }

        Player target = null;
        String action = "";
        if (args.length == 3) {
            // /rechelp creator chat on
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cConsole must specify a player.");
                return;
            }
            target = (Player) sender;
            action = args[2].toLowerCase();
            if (!action.equals("on") && !action.equals("off")) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid state. Use 'on' or 'off'.");
                return;
            }
        } else {
            // /rechelp creator chat <player> on
            target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + args[2] + "\" is offline.");
                return;
            }
            action = args[3].toLowerCase();
            if (!action.equals("on") && !action.equals("off")) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid state. Use 'on' or 'off'.");
                return;
            }
        }

        boolean enabled = action.equals("on");
        // Feature toggles apply only to players who are already in creator mode, so the target
        // must have been enabled first.
        if (!plugin.getCreatorModeManager().isCreatorModeActive(target)) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer " + target.getName() + " is not in Creator Mode.");
            return;
        }

        String featureName = "";
        // setting is always one of the five words tested by the caller, so featureName is never
        // left empty here.
        switch (setting) {
            case "chat":
                plugin.getCreatorModeManager().setCreatorChat(target, enabled);
                featureName = "Creator Chat";
                break;
            case "deathmsg":
                plugin.getCreatorModeManager().setCreatorDeathMsg(target, enabled);
                featureName = "Death Messages";
                break;
            case "joinmsg":
                plugin.getCreatorModeManager().setCreatorJoinMsg(target, enabled);
                featureName = "Join Messages";
                break;
            case "advancement":
                plugin.getCreatorModeManager().setCreatorAdvancement(target, enabled);
                featureName = "Advancement Messages";
                break;
            case "broadcast":
                plugin.getCreatorModeManager().setCreatorBroadcast(target, enabled);
                featureName = "Broadcast Messages";
                break;
        }
        sendFeedback(sender, plugin.getMessagePrefix() + "§a" + featureName + " toggled to " + (enabled ? "§aON" : "§cOFF") + " for " + target.getName() + ".");
    }

    private void handleLicenseCommand(CommandSender sender, String[] args) {
        // The license handler itself requires rechelp.license, even though onCommand lets license
        // through while unlicensed.
        if (!hasPermission(sender, "rechelp.license")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp license <activate|status|info>");
            return;
        }

        String action = args[1].toLowerCase();
        LicenseManager lm = plugin.getLicenseManager();

        switch (action) {
            case "activate":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp license activate <key>");
                    return;
                }
                // The key is upper-cased and trimmed before activation, so keys typed in lower
                // case still match. The manager's result text is sent after the prefix as it is.
                String key = args[2].toUpperCase().trim();
                String result = lm.activateLicense(key);
                sender.sendMessage(plugin.getMessagePrefix() + result);
                break;

            case "status":
                Map<String, Object> info = lm.getLicenseInfo();
                // licensed defaults to false when the key is absent, so the key, date and server
                // lines appear only for an active license.
                boolean licensed = (boolean) info.getOrDefault("licensed", false);
                sender.sendMessage("§e=== §6RecHelp License Status §e===");
                sender.sendMessage("§7Licensed: " + (licensed ? "§aYES" : "§cNO"));
                if (licensed) {
                    sender.sendMessage("§7License Key: §f" + info.get("key"));
                    sender.sendMessage("§7Activation Date: §f" + info.get("activation-date"));
                    sender.sendMessage("§7Bound Server: §f" + info.get("bound-server"));
                }
                sender.sendMessage("§e==================================");
                break;

            case "info":
                Map<String, Object> info2 = lm.getLicenseInfo();
                boolean isLic = (boolean) info2.getOrDefault("licensed", false);
                sender.sendMessage("§e=== §6RecHelp License Info §e===");
                sender.sendMessage("§7Status: " + (isLic ? "§aActive" : "§cInactive/Unlicensed"));
                // The server ID is shown whether or not a license is active, so it can be read
                // before activating.
                sender.sendMessage("§7Server ID: §f" + lm.getServerId());
                if (isLic) {
                    sender.sendMessage("§7Key: §f" + info2.get("key"));
                    sender.sendMessage("§7Bound Server ID: §f" + info2.get("bound-server"));
                    sender.sendMessage("§7Activated: §f" + info2.get("activation-date"));
                }
                sender.sendMessage("§e==================================");
                break;

            default:
                sender.sendMessage(plugin.getMessagePrefix() + "§cUnknown action. Use activate, status, or info.");
                break;
        }
    }

    private void handleTagsCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.tags")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp tags random <player>");
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp tags custom <player> <name>");
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp tags reset <player>");
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp tags reset all");
            return;
        }

        String action = args[1].toLowerCase();
        TagManager tm = plugin.getTagManager();

        if (action.equals("random")) {
            if (args.length < 3) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp tags random <player>");
                return;
            }
            Player target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer not found or not online.");
                return;
            }
            // A null result from assignRandomTag means no unique random tag was left to give.
            String randomTag = tm.assignRandomTag(target);
            if (randomTag == null) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cNo unique random tags left!");
            } else {
                sender.sendMessage(plugin.getMessagePrefix() + "§aAssigned random tag §f" + randomTag + " §ato §f" + target.getName() + "§a.");
            }
        } else if (action.equals("custom")) {
            if (args.length < 4) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp tags custom <player> <name>");
                return;
            }
            Player target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer not found or not online.");
                return;
            }
            String customTag = args[3];
            // The custom tag is taken from the fourth word as typed, without the dot check used
            // for saved names.
            tm.assignCustomTag(target, customTag);
            sender.sendMessage(plugin.getMessagePrefix() + "§aAssigned custom tag §f" + customTag + " §ato §f" + target.getName() + "§a.");
        } else if (action.equals("reset")) {
            if (args.length < 3) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp tags reset <player|all>");
                return;
            }
            String targetStr = args[2];
            if (targetStr.equalsIgnoreCase("all")) {
                tm.resetAll();
                sender.sendMessage(plugin.getMessagePrefix() + "§aReset tags for all players.");
            } else {
                // reset works for offline players too. Online players are reset through the Player
                // overload, offline ones by UUID, with the stored name shown when the server knows
                // it.
                Player target = Bukkit.getPlayerExact(targetStr);
                UUID uuid;
                String name;
                if (target != null) {
                    uuid = target.getUniqueId();
                    name = target.getName();
                    tm.resetPlayer(target);
                } else {
                    org.bukkit.OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetStr);
                    uuid = offlinePlayer.getUniqueId();
                    name = offlinePlayer.getName() != null ? offlinePlayer.getName() : targetStr;
                    tm.resetPlayer(uuid);
                }
                sender.sendMessage(plugin.getMessagePrefix() + "§aReset tag for §f" + name + "§a.");
            }
        } else {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUnknown sub-command. Use random, custom, or reset.");
        }
    }

    private void handleHardcoreCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.hardcore")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp hardcore <on|off>");
            return;
        }
        String action = args[1].toLowerCase();
        com.garbeto.rechelp.managers.AdminSystemManager am = plugin.getAdminSystemManager();
        if (action.equals("on")) {
            // The announcement runs only when the mode actually changes, so enabling twice does
            // not repeat the title and sound.
            if (!am.isHardcoreMode()) {
                am.setHardcoreMode(true);
                // Trigger server-wide effects instantly on enable
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // The title fades in over 10 ticks, stays for 70 and fades out over 20.
                    p.sendTitle("§c§l☠ Hardcore Mode Enabled", "§7Deaths are now permanent", 10, 70, 20);
                    p.sendMessage("§c§l☠ Hardcore Mode Enabled");
                    p.playSound(p.getLocation(), org.bukkit.Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 1.0f);
                }
                sender.sendMessage(plugin.getMessagePrefix() + "§aHardcore Mode enabled. Deaths will be permanent.");
            } else {
                sender.sendMessage(plugin.getMessagePrefix() + "§aHardcore Mode is already enabled.");
            }
        } else if (action.equals("off")) {
            // Disabling sets false without checking the current state and sends no announcement to
            // players.
            am.setHardcoreMode(false);
            sender.sendMessage(plugin.getMessagePrefix() + "§cHardcore Mode disabled.");
        } else {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUnknown action. Use on or off.");
        }
    }

    private void handleDeathBanCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.deathban")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp deathban <player>");
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp deathban remove <player>");
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp deathban list");
            return;
        }
        String action = args[1].toLowerCase();
        com.garbeto.rechelp.managers.AdminSystemManager am = plugin.getAdminSystemManager();

        if (action.equals("list")) {
            sender.sendMessage("§e=== §6Death-banned Players §e===");
            // Keys are UUIDs and values are the names recorded when the ban was added, and the
            // list prints both.
            Map<UUID, String> dbList = am.getDeathBannedPlayers();
            if (dbList.isEmpty()) {
                sender.sendMessage("§7No death-banned players.");
            } else {
                for (Map.Entry<UUID, String> entry : dbList.entrySet()) {
                    sender.sendMessage("§c- " + entry.getValue() + " §7(" + entry.getKey() + ")");
                }
            }
            sender.sendMessage("§e==================================");
        } else if (action.equals("remove")) {
            if (args.length < 3) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp deathban remove <player>");
                return;
            }
            // The name is resolved online first, then offline. removeDeathBan's boolean picks the
            // reply.
            String targetName = args[2];
            Player target = Bukkit.getPlayerExact(targetName);
            UUID uuid;
            String actualName;
            if (target != null) {
                uuid = target.getUniqueId();
                actualName = target.getName();
            } else {
                org.bukkit.OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
                uuid = offlinePlayer.getUniqueId();
                actualName = offlinePlayer.getName() != null ? offlinePlayer.getName() : targetName;
            }
            if (am.removeDeathBan(uuid)) {
                sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully removed deathban for §f" + actualName + "§a.");
            } else {
                sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer §f" + actualName + " §cis not death-banned.");
            }
        } else {
            // Any word other than list or remove is a player to ban. For example, /rh deathban
            // <player> bans that player even while they are offline.
            String targetName = args[1];
            Player target = Bukkit.getPlayerExact(targetName);
            UUID uuid;
            String actualName;
            if (target != null) {
                uuid = target.getUniqueId();
                actualName = target.getName();
            } else {
                org.bukkit.OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
                uuid = offlinePlayer.getUniqueId();
                actualName = offlinePlayer.getName() != null ? offlinePlayer.getName() : targetName;
            }
            am.addDeathBan(uuid, actualName);
            sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully death-banned §f" + actualName + "§a.");
            // The player is looked up again by the resolved UUID after the ban is stored, and
            // kicked if online, so the ban takes effect at once.
            target = Bukkit.getPlayer(uuid);
            if (target != null && target.isOnline()) {
                target.kickPlayer("☠ You are death-banned from this server.");
            }
        }
    }

    private void handleOpCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.op")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp op <player>");
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp op list");
            return;
        }
        String action = args[1].toLowerCase();
        com.garbeto.rechelp.managers.AdminSystemManager am = plugin.getAdminSystemManager();
        if (action.equals("list")) {
            sender.sendMessage("§e=== §6Temporary Operators §e===");
            // Temporary operators are kept as UUIDs. Offline ones are shown by raw UUID because no
            // name is stored with them.
            Set<UUID> ops = am.getTempOps();
            if (ops.isEmpty()) {
                sender.sendMessage("§7No active temporary operators.");
            } else {
                for (UUID uuid : ops) {
                    Player p = Bukkit.getPlayer(uuid);
                    sender.sendMessage("§b- " + (p != null ? p.getName() : uuid.toString()));
                }
            }
            sender.sendMessage("§e==============================");
        } else {
            // The lower-cased word is used directly as a name, which still works because
            // getPlayerExact ignores case. Only online players can be granted.
            String targetName = action;
            Player target = Bukkit.getPlayerExact(targetName);
            if (target == null) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer not found or not online.");
                return;
            }
            am.addTempOp(target);
            sender.sendMessage(plugin.getMessagePrefix() + "§aGranted temporary OP to §f" + target.getName() + "§a.");
        }
    }

    private void handleIpBanCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.ipban")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp ipban <player>");
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp ipban remove <player>");
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp ipban list");
            return;
        }
        String action = args[1].toLowerCase();
        com.garbeto.rechelp.managers.AdminSystemManager am = plugin.getAdminSystemManager();

        if (action.equals("list")) {
            sender.sendMessage("§e=== §6IP-banned Players & IPs §e===");
            Map<String, String> ipBans = am.getIpBans();
            if (ipBans.isEmpty()) {
                sender.sendMessage("§7No active IP bans.");
            } else {
                for (Map.Entry<String, String> entry : ipBans.entrySet()) {
                    sender.sendMessage("§c- " + entry.getValue() + " §7(" + entry.getKey() + ")");
                }
            }
            sender.sendMessage("§e==================================");
        } else if (action.equals("remove")) {
            if (args.length < 3) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp ipban remove <player>");
                return;
            }
            String targetName = args[2];
            // Removal is by player name as recorded, and the manager's boolean decides the reply.
            if (am.removeIpBanByPlayer(targetName)) {
                sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully removed IP ban for §f" + targetName + "§a.");
            } else {
                sender.sendMessage(plugin.getMessagePrefix() + "§cNo IP ban found for player §f" + targetName + "§c.");
            }
        } else {
            // targetName starts as the lower-cased word. When the player is online it becomes the
            // real name and the live address is used. Otherwise the lower-cased word is used to
            // look up a last known IP.
            String targetName = action;
            Player target = Bukkit.getPlayerExact(targetName);
            String ip = null;
            if (target != null) {
                // The live IP is read from the player's socket address as a host address string.
                ip = target.getAddress().getAddress().getHostAddress();
                targetName = target.getName();
            } else {
                ip = am.getLastKnownIp(targetName);
            }
            if (ip == null) {
                sender.sendMessage(plugin.getMessagePrefix() + "§cCould not find IP for player §f" + targetName + "§c (never joined or not online).");
                return;
            }
            am.addIpBan(ip, targetName);
            sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully IP-banned §f" + targetName + " §7(" + ip + ")§a.");
            // Every online player connecting from the banned address is kicked, not only the named
            // player.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getAddress() != null && p.getAddress().getAddress().getHostAddress().equals(ip)) {
                    p.kickPlayer("You are IP banned from this server.\nContact an administrator if you believe this is a mistake.");
                }
            }
        }
    }

    private void handleAccountCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.account")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp account <list|info|register|unregister|trust> ...");
            return;
        }
        String action = args[1].toLowerCase();
        com.garbeto.rechelp.managers.AccountProtectionManager apm = plugin.getAccountProtectionManager();
        // Dates are formatted in the server's default time zone, and the format is shared by list
        // and info.
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The manager's register, unregister and trust return null on success, else the text to show.
        String error;
        switch (action) {
            case "list":
                List<com.garbeto.rechelp.models.ProtectedAccount> accounts = apm.getStorage().getAllAccounts();
                if (accounts.isEmpty()) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§7No protected accounts are registered.");
                    return;
                }
                int page = 1;
                if (args.length >= 3) {
                    try {
                        page = Integer.parseInt(args[2]);
                        if (page < 1) page = 1;
                    } catch (NumberFormatException e) {
                        sender.sendMessage(plugin.getMessagePrefix() + "§cPage must be a positive integer.");
                        return;
                    }
                }
                int pageSize = 10;
                // Empty storage returned earlier, so totalPages is at least 1. For example, 23
                // accounts give 3 pages, and page 3 shows indices 20 to 22.
                int totalPages = (int) Math.ceil((double) accounts.size() / pageSize);
                if (page > totalPages) page = totalPages;
                sender.sendMessage("§e=== §6Protected Accounts (Page " + page + "/" + totalPages + ") §e===");
                for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, accounts.size()); i++) {
                    com.garbeto.rechelp.models.ProtectedAccount listedAccount = accounts.get(i);
                    sender.sendMessage("§7• §f" + listedAccount.getUsername() + " §7| last join §f" + dateFormat.format(new java.util.Date(listedAccount.getLastJoinTime())));
                }
                sender.sendMessage("§e=========================");
                break;
            case "info":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp account info <user>");
                    return;
                }
                // Accounts are looked up by the typed username, so info works for accounts whose
                // owners are offline.
                com.garbeto.rechelp.models.ProtectedAccount account = apm.getStorage().getAccount(args[2]);
                if (account == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cAccount \"" + args[2] + "\" is not registered.");
                    return;
                }
                sender.sendMessage("§e=== §6Account " + account.getUsername() + " §e===");
                sender.sendMessage("§fUUID: §b" + account.getUuidStr());
                sender.sendMessage("§fRegistered: §f" + dateFormat.format(new java.util.Date(account.getRegistrationTime())));
                sender.sendMessage("§fLast Join: §f" + dateFormat.format(new java.util.Date(account.getLastJoinTime())));
                sender.sendMessage("§fTrusted IPs: §a" + String.join(", ", account.getTrustedIps()));
                // Only the number of trusted fingerprints is shown, while trusted IPs are listed
                // in full.
                sender.sendMessage("§fTrusted Devices: §d" + account.getTrustedFingerprints().size());
                sender.sendMessage("§e=========================");
                break;
            case "register":
            case "trust":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp account " + action + " <player>");
                    return;
                }
                // register and trust both work on the target's live connection, so the target must
                // be online.
                Player target = Bukkit.getPlayerExact(args[2]);
                if (target == null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cPlayer \"" + args[2] + "\" must be online.");
                    return;
                }
                // The sender's name is passed to the manager with the target. A null result means
                // success, and the reply then depends on which action ran.
                error = action.equals("register") ? apm.registerAccount(sender.getName(), target) : apm.trustConnection(sender.getName(), target);
                if (error != null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§c" + error);
                } else if (action.equals("register")) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§aAccount §f" + target.getName() + "§a is now protected.");
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§aCurrent connection of §f" + target.getName() + "§a is now trusted.");
                }
                break;
            case "unregister":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp account unregister <user> [--force]");
                    return;
                }
                // Force is set only when the fourth word is --force, ignoring case. Any other
                // fourth word is ignored.
                boolean force = args.length >= 4 && args[3].equalsIgnoreCase("--force");
                error = apm.unregisterAccount(sender.getName(), args[2], force);
                if (error != null) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§c" + error);
                } else {
                    sender.sendMessage(plugin.getMessagePrefix() + "§aAccount §f" + args[2] + "§a is no longer protected.");
                }
                break;
            default:
                sender.sendMessage(plugin.getMessagePrefix() + "§cUnknown action. Use list, info, register, unregister, trust.");
                break;
        }
    }

    private void handleFakeCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rechelp.fake")) return;
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp fake <on|off|set <amount>|info>");
            return;
        }
        String action = args[1].toLowerCase();
        com.garbeto.rechelp.managers.FakePlayerManager fm = plugin.getFakePlayerManager();
        switch (action) {
            case "on":
                fm.setFakeEnabled(true);
                // Enabling only flips the flag. The fake count kept by the manager is left
                // unchanged.
                sender.sendMessage(plugin.getMessagePrefix() + "§aFake Online Population enabled.");
                break;
            case "off":
                fm.setFakeEnabled(false);
                sender.sendMessage(plugin.getMessagePrefix() + "§cFake Online Population disabled.");
                break;
            case "set":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cUsage: /rechelp fake set <amount>");
                    return;
                }
                try {
                    int amount = Integer.parseInt(args[2]);
                    // Accepts 0 to 1600 inclusive. For example, 1600 is accepted while 1601 or -1
                    // is refused before the manager is called.
                    if (amount < 0 || amount > 1600) {
                        sender.sendMessage(plugin.getMessagePrefix() + "§cAmount must be between 0 and 1600.");
                        return;
                    }
                    fm.setFakeCount(amount);
                    sender.sendMessage(plugin.getMessagePrefix() + "§aSuccessfully set fake player count to §f" + amount + "§a.");
                } catch (NumberFormatException e) {
                    sender.sendMessage(plugin.getMessagePrefix() + "§cInvalid amount. Please specify a valid integer.");
                }
                break;
            case "info":
                boolean enabled = fm.isFakeEnabled();
                int fakeCount = fm.getFakeCount();
                int realCount = Bukkit.getOnlinePlayers().size();
                // When enabled, the displayed count is real plus fake. For example, 12 real
                // players and 100 fake ones give 112. When disabled, only the 12 real players
                // count.
                int displayed = enabled ? (realCount + fakeCount) : realCount;
                sender.sendMessage("§e=== §6Fake Online Population Info §e===");
                sender.sendMessage("§fEnabled: " + (enabled ? "§aYes" : "§cNo"));
                sender.sendMessage("§fFake Players: §b" + fakeCount);
                sender.sendMessage("§fReal Players: §b" + realCount);
                sender.sendMessage("§fDisplayed Online: §e" + displayed);
                sender.sendMessage("§e======================================");
                break;
            default:
                sender.sendMessage(plugin.getMessagePrefix() + "§cUnknown action. Use on, off, set <amount>, or info.");
                break;
        }
    }
}
