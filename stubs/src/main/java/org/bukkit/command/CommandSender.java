// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.command;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String permission);
    boolean isOp();
}
