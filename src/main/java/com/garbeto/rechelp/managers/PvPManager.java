package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PvPManager {

    private final RecHelp plugin;
    private boolean pvpEnabled;

    public PvPManager(RecHelp plugin) {
        this.plugin = plugin;
        this.pvpEnabled = plugin.getConfig().getBoolean("pvp.default-enabled", true);
    }

    /**
     * Check if PvP is currently enabled.
     */
    public boolean isPvpEnabled() {
        return pvpEnabled;
    }

    /**
     * Set PvP state.
     */
    public void setPvpEnabled(boolean enabled) {
        setPvpEnabled(enabled, null);
    }

    /**
     * Set PvP state, notify the sender unless in creator mode, and record the change for undo.
     */
    public void setPvpEnabled(boolean enabled, CommandSender sender) {
        // Returning early for an unchanged state means no message is sent and no undo step is
        // recorded.
        if (this.pvpEnabled == enabled) {
            return; // Already in this state
        }

        this.pvpEnabled = enabled;
        String status = enabled ? "§aENABLED" : "§cDISABLED";

        if (sender != null) {
            boolean inCreator = false;
            if (sender instanceof Player) {
                inCreator = plugin.getCreatorModeManager().isCreatorModeActive((Player) sender);
            }
            if (!inCreator) {
                sender.sendMessage(plugin.getMessagePrefix() + "§7PvP is now " + status);
            }
        }

        // Record for undo
        plugin.getUndoManager().recordAction("Toggle PvP to " + (enabled ? "Enabled" : "Disabled"), () -> {
            // The undo reuses the original sender, so that sender is notified again and the undo
            // itself records another toggle.
            setPvpEnabled(!enabled, sender);
        });
    }
}
