/*
 * During an active recording session, cancels player commands listed under blocked-commands.
 * Players with either bypass permission are exempt, and the plugin's own rechelp and rh commands
 * are always let through.
 */
package com.garbeto.rechelp.listeners;

import com.garbeto.rechelp.RecHelp;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandListener implements Listener {

    private final RecHelp plugin;

    public CommandListener(RecHelp plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getRecordingManager().isRecordingActive()) return;

        Player player = event.getPlayer();
        if (player.hasPermission("rechelp.command.bypass") || player.hasPermission("rechelp.admin")) return;

        String message = event.getMessage().trim();
        if (message.isEmpty()) return;

        // Split by space
        String[] parts = message.split("\\s+");
        String commandWithSlash = parts[0];
        String commandName = commandWithSlash.substring(1).toLowerCase(); // strip the slash

        // The namespace prefix is stripped to get the base name; for example, "/Minecraft:TP x"
        // gives commandName "minecraft:tp" and baseCommand "tp".
        String baseCommand = commandName;
        if (baseCommand.contains(":")) {
            baseCommand = baseCommand.substring(baseCommand.indexOf(":") + 1);
        }

        // Command "/rechelp" or "/rh" is always allowed
        if (baseCommand.equals("rechelp") || baseCommand.equals("rh")) {
            // Because the namespace is already stripped, "/rechelp:rh" is allowed as well.
            return;
        }

        List<String> blockedCommands = plugin.getConfig().getStringList("blocked-commands");
        // An entry blocks a command when it equals either form. So "tp" blocks both "/tp" and
        // "/minecraft:tp", while "minecraft:tp" blocks only the namespaced form.
        if (blockedCommands.contains(baseCommand) || blockedCommands.contains(commandName)) {
            event.setCancelled(true);
            player.sendMessage(plugin.getMessagePrefix() + "§cCommand §f/" + commandName + "§c is blocked during recording sessions.");
        }
    }
}
