// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
