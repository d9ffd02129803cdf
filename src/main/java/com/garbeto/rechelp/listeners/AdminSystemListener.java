/*
 * Enforces admin bans and session rules over a player's lifecycle. Pre-login refuses IP-banned and
 * death-banned players, and join records the last known IP. Join and quit both strip any temporary
 * operator status. A death in hardcore mode adds a death ban and kicks the player. Ban and temp-op
 * state is read and written through the admin system manager, which is fetched from the plugin on
 * each event.
 */
package com.garbeto.rechelp.listeners;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.managers.AdminSystemManager;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class AdminSystemListener implements Listener {

    private final RecHelp plugin;

    public AdminSystemListener(RecHelp plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        AdminSystemManager manager = plugin.getAdminSystemManager();
        String ip = event.getAddress().getHostAddress();
        UUID uuid = event.getUniqueId();

        // The IP ban is checked first, so a player who is both IP-banned and death-banned sees
        // only the IP ban message.
        if (manager.isIpBanned(ip)) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, "You are IP banned from this server.\nContact an administrator if you believe this is a mistake.");
            return;
        }

        if (manager.isDeathBanned(uuid)) {
            // The death ban applies whatever the mode; the hardcore flag only picks which message
            // is shown.
            if (manager.isHardcoreMode()) {
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, "☠ You died in Hardcore Mode.\nYou can no longer join this server.");
            } else {
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, "☠ You are death-banned from this server.");
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        AdminSystemManager manager = plugin.getAdminSystemManager();

        // getAddress can return null, so the IP is recorded only when an address is known, and it
        // is stored under the player's name.
        if (player.getAddress() != null) {
            String ip = player.getAddress().getAddress().getHostAddress();
            manager.recordLastKnownIp(player.getName(), ip);
        }

        // Removing temp op on both join and quit keeps temporary operator status from carrying
        // over into a later session.
        if (manager.isTempOp(player.getUniqueId())) {
            manager.removeTempOp(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        AdminSystemManager manager = plugin.getAdminSystemManager();

        if (manager.isTempOp(player.getUniqueId())) {
            manager.removeTempOp(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        AdminSystemManager manager = plugin.getAdminSystemManager();

        if (manager.isHardcoreMode()) {
            manager.addDeathBan(player.getUniqueId(), player.getName());
            if (manager.isTempOp(player.getUniqueId())) {
                manager.removeTempOp(player);
            }

            // Kick them
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    player.kickPlayer("☠ You died in Hardcore Mode.\nYou can no longer join this server.");
                }
            });
        }
    }
}
