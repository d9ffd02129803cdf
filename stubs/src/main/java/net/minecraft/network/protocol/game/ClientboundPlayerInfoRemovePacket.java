// Stand-in for the Minecraft server internals, written from RecHelp's calls (not Minecraft itself).
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;

// Removes the entries with these ids from the tab list of the client that receives it.
public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet {
}
