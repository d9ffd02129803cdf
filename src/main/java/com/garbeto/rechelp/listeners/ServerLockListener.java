/*
 * Blocks logins while the server lock is enabled, refusing any UUID that the ServerLockManager
 * does not allow before the player joins.
 */
package com.garbeto.rechelp.listeners;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.managers.ServerLockManager;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class ServerLockListener implements Listener {

    private final RecHelp plugin;

    public ServerLockListener(RecHelp plugin) {
        this.plugin = plugin;
    }

    /**
     * AsyncPlayerPreLoginEvent runs off the main server thread, so the manager calls here happen
     * on that thread. HIGHEST priority makes this decision come after lower-priority handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        ServerLockManager manager = plugin.getServerLockManager();
        if (!manager.isEnabled()) {
            return; // Completely passive when disabled
        }

        if (!manager.isAllowed(event.getUniqueId())) {
            String kickMsg = manager.getKickMessage();
            // The kick message is parsed with & colour codes, such as &c for red, into an
            // Adventure component.
            TextComponent component = LegacyComponentSerializer.legacyAmpersand().deserialize(kickMsg);
            // The login is refused with the whitelist result and the parsed message.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, component);
        }
    }
}
