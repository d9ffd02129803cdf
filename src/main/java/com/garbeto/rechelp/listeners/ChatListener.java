/*
 * Intercepts chat and commands to serve dashboard chat prompts, hide chat from players in Creator
 * Mode and enforce the Recording Mode chat lock. A pending location or search prompt consumes the
 * message and returns early; otherwise Creator Mode recipients are filtered and then the lock is
 * applied. Command handling first refuses private messages aimed at a Creator Mode player who has
 * chat off. It then blocks configured private-message commands while the lock is on.
 */
package com.garbeto.rechelp.listeners;

import com.garbeto.rechelp.RecHelp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class ChatListener implements Listener {

    private final RecHelp plugin;

    /**
     * Names are compared lowercased with any namespace prefix kept, so each namespaced form must
     * be listed separately.
     */
    private static final Set<String> PRIVATE_MSG_COMMANDS = new HashSet<>(Arrays.asList(
            "msg", "tell", "w", "whisper", "t", "pm",
            "minecraft:msg", "minecraft:tell", "minecraft:w", "minecraft:whisper",
            "essentials:msg", "essentials:tell", "essentials:w", "essentials:t", "essentials:whisper"
    ));

    public ChatListener(RecHelp plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // 1. SYT Location Prompt
        String promptState = plugin.getDashboardGuiManager().getChatPromptState(player.getUniqueId());
        // A non-null prompt state means the dashboard is waiting for typed input, so the message
        // is cancelled rather than broadcast. The state is cleared here, before the task runs, so
        // the player's next message is handled as ordinary chat.
        if (promptState != null) {
            event.setCancelled(true);
            plugin.getDashboardGuiManager().clearChatPromptState(player.getUniqueId());

            String input = event.getMessage().trim();
            // The chat event can fire off the main thread, so the reply to the prompt is scheduled
            // onto the server's main thread with promptState and the trimmed input captured. Every
            // branch reopens the locations menu at page 1.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (input.equalsIgnoreCase("cancel")) {
                    player.sendMessage(plugin.getMessagePrefix() + "§cAction cancelled.");
                    plugin.getDashboardGuiManager().openSytLocationsMenu(player, 1);
                    return;
                }

                // Only SAVE_SYT and DELETE_SYT are handled; any other state just consumes the
                // message.
                if (promptState.equals("SAVE_SYT")) {
                    // The input is already trimmed, so a space here lies inside the name. For
                    // example, "spawn area" is rejected, while " spawn " becomes "spawn".
                    if (input.isEmpty() || input.contains(" ")) {
                        player.sendMessage(plugin.getMessagePrefix() + "§cInvalid location name. Spaces are not allowed.");
                        plugin.getDashboardGuiManager().openSytLocationsMenu(player, 1);
                        return;
                    }

                    // Matching ignores case, so "SET" and "List" are refused too.
                    if (input.equalsIgnoreCase("set") || input.equalsIgnoreCase("delete") || input.equalsIgnoreCase("list")) {
                        player.sendMessage(plugin.getMessagePrefix() + "§cCannot use reserved keyword as location name.");
                        plugin.getDashboardGuiManager().openSytLocationsMenu(player, 1);
                        return;
                    }

                    plugin.getSytLocationManager().setLocation(input, player.getLocation());
                    player.sendMessage(plugin.getMessagePrefix() + "§aLocation \"§f" + input + "§a\" saved successfully.");
                    plugin.getDashboardGuiManager().openSytLocationsMenu(player, 1);

                } else if (promptState.equals("DELETE_SYT")) {
                    if (plugin.getSytLocationManager().exists(input)) {
                        plugin.getSytLocationManager().deleteLocation(input);
                        player.sendMessage(plugin.getMessagePrefix() + "§aLocation \"§f" + input + "§a\" deleted successfully.");
                    } else {
                        player.sendMessage(plugin.getMessagePrefix() + "§cLocation \"§f" + input + "§c\" does not exist.");
                    }
                    plugin.getDashboardGuiManager().openSytLocationsMenu(player, 1);
                }
            });
            return;
        }

        // 2. Dashboard Search Prompt
        if (plugin.getDashboardGuiManager().isSearchActive(player.getUniqueId())) {
            event.setCancelled(true);
            plugin.getDashboardGuiManager().clearSearchActive(player.getUniqueId());

            String query = event.getMessage();
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getDashboardGuiManager().openSearchResults(player, query);
            });
            return;
        }

        // 3. Creator Mode recipient filtering
        // Remove any player who is in creator mode without chat enabled from the recipients
        event.getRecipients().removeIf(recipient -> {
            // Filtering runs before the lock check, so it also applies to messages from bypass
            // holders.
            return plugin.getCreatorModeManager().isCreatorModeActive(recipient) &&
                    !plugin.getCreatorModeManager().isCreatorChatEnabled(recipient);
        });

        // 4. Chat lock check
        if (plugin.getChatManager().isChatLocked() && !player.hasPermission("rechelp.chat.bypass")) {
            // Players with rechelp.chat.bypass can still chat while the lock is on; everyone else
            // has the message cancelled and is told why.
            event.setCancelled(true);
            player.sendMessage(plugin.getMessagePrefix() + "§cRecording Mode is active. Chat is temporarily disabled.");
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage().trim();
        if (message.isEmpty()) return;

        String[] parts = message.split("\\s+");
        String commandWithSlash = parts[0];
        // For "/Msg Steve hi" the parts are "/Msg", "Steve" and "hi", and commandName is "msg". A
        // bare "/" yields an empty name that matches nothing.
        String commandName = commandWithSlash.substring(1).toLowerCase();

        // Block private messaging to players in Creator Mode without chat enabled
        if (PRIVATE_MSG_COMMANDS.contains(commandName)) {
            // A message command with no target name skips this check and goes on to the lock check
            // below.
            if (parts.length >= 2) {
                String targetName = parts[1];
                Player target = Bukkit.getPlayerExact(targetName);
                if (target != null && plugin.getCreatorModeManager().isCreatorModeActive(target) &&
                        !plugin.getCreatorModeManager().isCreatorChatEnabled(target)) {
                    event.setCancelled(true);
                    player.sendMessage(plugin.getMessagePrefix() + "§cThat player is in Creator Mode and has chat disabled.");
                    return;
                }
            }
        }

        // Check recording mode chat lock for private messaging commands, when the dashboard's
        // "Block PMs during Recording" setting (chat.block-private-messages) is on
        if (!plugin.getChatManager().isChatLocked() || !plugin.getConfig().getBoolean("chat.block-private-messages", true)) return;
        // Reached only while the lock is on and chat.block-private-messages (default true) is set;
        // bypass holders may still send messages.
        if (player.hasPermission("rechelp.chat.bypass")) return;

        List<String> blockedPrivateCommands = plugin.getConfig().getStringList("chat.blocked-private-commands");
        // The list is matched against the full lowercased name with the namespace included. So
        // "essentials:msg" must be listed by itself to be blocked, and entries containing
        // uppercase never match.
        if (blockedPrivateCommands.contains(commandName)) {
            event.setCancelled(true);
            player.sendMessage(plugin.getMessagePrefix() + "§cRecording Mode is active. Chat is temporarily disabled.");
        }
    }
}
