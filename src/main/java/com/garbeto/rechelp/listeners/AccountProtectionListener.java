/*
 * Checks each connecting player in the async pre-login phase against the account protection
 * manager, which returns either a kick reason or null. A non-null reason refuses the login as
 * banned, and that text is shown to the player.
 */
package com.garbeto.rechelp.listeners;

import com.garbeto.rechelp.RecHelp;

import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class AccountProtectionListener implements Listener {

    private final RecHelp plugin;

    public AccountProtectionListener(RecHelp plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        String kickReason = plugin.getAccountProtectionManager().validateConnection(event.getName(), event.getUniqueId(), event.getAddress());
        // Null means the connection passed validation.
        if (kickReason != null) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, Component.text(kickReason));
        }
    }
}
