// Stand-in for the Minecraft server internals, written from RecHelp's calls (not Minecraft itself).
package net.minecraft.server;

import java.util.Map;
import java.util.UUID;

// The server-side player behind a CraftPlayer (its getHandle()); it holds the client's connection.
public class PlayerHandle {
    public final PlayerConnection connection;

    public PlayerHandle(Map<UUID, String> tabEntries) {
        this.connection = new PlayerConnection(tabEntries);
    }
}
