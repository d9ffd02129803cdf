// Stand-in for the Minecraft server internals, written from RecHelp's calls (not Minecraft itself).
package net.minecraft.network.protocol;

// What a player's connection sends to the client.
public interface Packet {
}
