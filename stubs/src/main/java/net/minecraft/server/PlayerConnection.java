// Stand-in for the Minecraft server internals, written from RecHelp's calls (not Minecraft itself).
package net.minecraft.server;

import java.util.Map;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;

// A player's connection: there is no client, so a packet is applied at once to what the client
// would show, the tab-list entries beside the online players (id to shown name).
public class PlayerConnection {
    private final Map<UUID, String> tabEntries;

    PlayerConnection(Map<UUID, String> tabEntries) {
        this.tabEntries = tabEntries;
    }

    public void send(Packet packet) {
        synchronized (tabEntries) {
            // An update without ADD_PLAYER, such as a display-name change alone, is ignored here;
            // a real client applies it.
            if (packet instanceof ClientboundPlayerInfoUpdatePacket update
                    && update.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER)) {
                for (ClientboundPlayerInfoUpdatePacket.Entry entry : update.entries()) {
                    tabEntries.put(entry.profileId(), entry.displayName() != null
                            ? entry.displayName().getString() : entry.profile().name());
                }
            } else if (packet instanceof ClientboundPlayerInfoRemovePacket remove) {
                for (UUID id : remove.profileIds()) {
                    tabEntries.remove(id);
                }
            }
        }
    }
}
