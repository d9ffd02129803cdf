// Stand-in for the Minecraft server internals, written from RecHelp's calls (not Minecraft itself).
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.GameType;

// Adds entries to (or updates them in) the tab list of the client that receives it.
public record ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) implements Packet {

    public enum Action {
        ADD_PLAYER,
        UPDATE_LISTED,
        UPDATE_LATENCY,
        UPDATE_GAME_MODE,
        UPDATE_DISPLAY_NAME
    }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
            Component displayName, int listOrder) {
    }
}
