package com.garbeto.rechelp.listeners;

import com.garbeto.rechelp.RecHelp;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Applies freeze, PvP and god mode state in game: the managers only hold that state.
 */
public class PlayerInteractionListener implements Listener {

    private final RecHelp plugin;

    public PlayerInteractionListener(RecHelp plugin) {
        this.plugin = plugin;
    }

    /**
     * Also skips moves another handler already cancelled, so a cancelled move is never turned back
     * into a held position.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Players who are not frozen pass untouched.
        if (!plugin.getFreezeManager().isFrozen(player.getUniqueId())) return;

        // The freeze location is copied with the new yaw and pitch, so a frozen player can still
        // turn their head while position and world stay held.
        Location held = plugin.getFreezeManager().getFreezeLocation(player.getUniqueId()).clone();
        held.setYaw(event.getTo().getYaw());
        held.setPitch(event.getTo().getPitch());
        event.setTo(held);
    }

    /**
     * Unlike the move handler, this also runs on events that arrive already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (plugin.getFreezeManager().isFrozen(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Only the frozen player acting is blocked; other players can still interact with them.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (plugin.getFreezeManager().isFrozen(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    // Default priority, so a hit spared here is already cancelled when the HIGH god mode handler
    // below would see it.
    @EventHandler(ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Hits on non-players are never cancelled here, so mobs always take damage.
        if (!(event.getEntity() instanceof Player victim)) return;

        // A projectile counts as its shooter's hit, so PvP rules also hold for bows and tridents.
        Entity damager = event.getDamager();
        // A projectile from a mob or a block keeps the projectile as damager and passes through
        // the check below.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            damager = shooter;
        }
        if (!(damager instanceof Player attacker)) return;

        // With PvP off every player-on-player hit is cancelled; with it on, the group manager
        // decides for each pair.
        if (!plugin.getPvPManager().isPvpEnabled() || plugin.getGroupManager().isPvpBlockedBetween(attacker, victim)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Every damage cause reaches god mode, not only hits from entities; the manager receives
        // the live event.
        if (event.getEntity() instanceof Player player) {
            plugin.getGodModeManager().handleDamage(player, event);
        }
    }
}
