/*
 * Decides which players are protected from dying and enforces it on damage events: a player is
 * protected while global God Mode is on or while their UUID is in the individual set. The setters
 * report changes in chat unless the recipient is an active creator, and record an undo action that
 * applies the opposite state. handleDamage is where protection is enforced, and it reads the same
 * state through isGodModeActive.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.EntityEffect;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

public class GodModeManager {
    private final RecHelp plugin;
    private final Set<UUID> godModePlayers;
    private boolean godModeAll;

    public GodModeManager(RecHelp plugin) {
        this.plugin = plugin;
        this.godModePlayers = new HashSet<>();
        this.godModeAll = false;
    }

    public synchronized boolean isGodModeActive(Player player) {
        return godModeAll || godModePlayers.contains(player.getUniqueId());
    }

    public synchronized void setGodMode(Player player, boolean active) {
        setGodMode(player, active, player);
    }

    public synchronized void setGodMode(Player player, boolean active, CommandSender sender) {
        UUID uuid = player.getUniqueId();
        if (active) {
            godModePlayers.add(uuid);
            // Only a player toggling themselves gets the message, and active creators don't get
            // it.
            if (player.equals(sender) && !plugin.getCreatorModeManager().isCreatorModeActive(player)) {
                player.sendMessage(plugin.getMessagePrefix() + "§7RecHelp God Mode §aENABLED§7. You cannot fall below 1 HP.");
            }
        } else {
            godModePlayers.remove(uuid);
            if (player.equals(sender) && !plugin.getCreatorModeManager().isCreatorModeActive(player)) {
                player.sendMessage(plugin.getMessagePrefix() + "§7RecHelp God Mode §cDISABLED§7.");
            }
        }

        // Record for Undo
        plugin.getUndoManager().recordAction("Toggle God Mode for " + player.getName() + " to " + active, () -> setGodMode(player, !active, sender));
    }

    public synchronized void setGodModeAll(boolean active) {
        setGodModeAll(active, null);
    }

    public synchronized void setGodModeAll(boolean active, CommandSender sender) {
        this.godModeAll = active;
        // Switching global mode either way drops every individual flag, so after turning it off
        // nobody stays protected individually.
        godModePlayers.clear(); // reset individual flags

        String state = active ? "§aENABLED" : "§cDISABLED";
        // A null sender, as from the one-argument overload, means no message is sent.
        if (sender != null) {
            boolean isCreator = false;
            if (sender instanceof Player) {
                isCreator = plugin.getCreatorModeManager().isCreatorModeActive((Player) sender);
            }
            if (!isCreator) {
                sender.sendMessage(plugin.getMessagePrefix() + "§7RecHelp God Mode is now globally " + state + " §7for all players.");
            }
        }

        plugin.getUndoManager().recordAction("Toggle Global God Mode to " + active, () -> setGodModeAll(!active, sender));
    }

    /**
     * Intercepts damage to block death completely (keeps them alive at 1 HP)
     * @param player The damaged player
     * @param event The EntityDamageEvent
     */
    public void handleDamage(Player player, EntityDamageEvent event) {
        if (!isGodModeActive(player)) {
            return;
        }

        double currentHealth = player.getHealth();
        // getFinalDamage is the damage after the event's modifiers, so the check uses what the
        // player would actually lose.
        double potentialNewHealth = currentHealth - event.getFinalDamage();

        // Example: at 5 HP a hit of 7 would leave -2, so damage becomes 4 and health ends at 1; at
        // 1 HP or less the damage becomes 0.
        if (potentialNewHealth < 1.0) {
            // Cap damage so health stays at 1.0
            double safeDamage = Math.max(0.0, currentHealth - 1.0);
            event.setDamage(safeDamage);

            // If no damage remains, cancel the event and play the hurt feedback manually
            if (safeDamage <= 0.0) {
                // A cancelled event brings no hurt animation or sound of its own, which is why
                // both follow.
                event.setCancelled(true);
                player.playEffect(EntityEffect.HURT);
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_HURT, 1.0f, 1.0f);
            }
        }
    }

    public synchronized void cleanup() {
        godModePlayers.clear();
        godModeAll = false;
    }
}
