package com.garbeto.rechelp.listeners;

import com.garbeto.rechelp.RecHelp;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.BroadcastMessageEvent;

/**
 * Listens for Bukkit broadcast messages and suppresses them for players
 * who are in active Creator Mode without broadcasts enabled.
 */
public class BroadcastListener implements Listener {

    private final RecHelp plugin;

    public BroadcastListener(RecHelp plugin) {
        this.plugin = plugin;
    }

    /**
     * Recipients are filtered at HIGH so lower-priority handlers can still change the broadcast
     * first.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBroadcast(BroadcastMessageEvent event) {
        // Only Player recipients are ever removed; the console and other senders keep the message.
        event.getRecipients().removeIf(recipient -> {
            if (recipient instanceof Player) {
                Player player = (Player) recipient;
                if (plugin.getCreatorModeManager().isCreatorModeActive(player)) {
                    // Only allow if broadcast is explicitly enabled
                    return !plugin.getCreatorModeManager().isCreatorBroadcastEnabled(player);
                }
            }
            return false;
        });
    }
}
