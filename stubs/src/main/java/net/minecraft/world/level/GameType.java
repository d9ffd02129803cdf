// Stand-in for the Minecraft server internals, written from RecHelp's calls (not Minecraft itself).
package net.minecraft.world.level;

public enum GameType {
    /**
     * Only SURVIVAL exists here; Minecraft's GameType also has CREATIVE, ADVENTURE and SPECTATOR.
     */
    SURVIVAL
}
