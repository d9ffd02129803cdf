// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        super(true);
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void allow() {
        result = Result.ALLOWED;
        kickMessage = "";
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }

    /**
     * Keeps only legacy section-sign text. Paper stores the Component itself, so parts that legacy
     * text can't hold, such as click events, are dropped here.
     */
    public void disallow(Result result, Component message) {
        disallow(result, LegacyComponentSerializer.legacySection().serialize(message));
    }
}
