// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /**
     * A subset of Bukkit's causes, which also include DROWNING and ENTITY_EXPLOSION.
     */
    public enum DamageCause {
        ENTITY_ATTACK, PROJECTILE, FALL, FIRE, LAVA, VOID, CUSTOM
    }

    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        super(entity);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    // The stand-in has no armour or effects to reduce damage, so the final damage is the raw damage.
    public double getFinalDamage() {
        return damage;
    }
}
