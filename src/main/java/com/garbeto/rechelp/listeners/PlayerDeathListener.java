package com.garbeto.rechelp.listeners;

import com.garbeto.rechelp.RecHelp;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Resends death messages per player so Creator Mode players can turn them off.
 */
public class PlayerDeathListener implements Listener {

    private final RecHelp plugin;

    public PlayerDeathListener(RecHelp plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        String deathMsg = event.getDeathMessage();
        
        // Cancel and suppress the vanilla death broadcast
        if (deathMsg != null && !deathMsg.isEmpty()) {
            // The vanilla broadcast is removed; a null or empty message is left as it is and
            // nothing is sent.
            event.setDeathMessage(null);
            
            // Broadcast manually to all non-silenced players + console
            // Filter out players in Creator Mode who have disabled death message broadcasts
            for (Player p : Bukkit.getOnlinePlayers()) {
                boolean isCreatorActive = plugin.getCreatorModeManager().isCreatorModeActive(p);
                boolean isSilenced = isCreatorActive && !plugin.getCreatorModeManager().isCreatorDeathMsgEnabled(p);
                if (!isSilenced) {
                    p.sendMessage(deathMsg);
                }
            }
            Bukkit.getConsoleSender().sendMessage(deathMsg);
        }
    }
}
