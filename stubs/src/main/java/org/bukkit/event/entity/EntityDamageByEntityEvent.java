// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.event.entity;

// Shares EntityDamageEvent's handlers: a handler for the general event sees this one too.
import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
