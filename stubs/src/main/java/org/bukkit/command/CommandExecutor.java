// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
