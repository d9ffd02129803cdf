// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {
    protected double health;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final AttributeInstance maxHealth;

    public CraftLivingEntity(CraftServer server, String kind, Location location, double maxHealthValue) {
        super(server, kind, location);
        this.health = maxHealthValue;
        this.maxHealth = new AttributeInstance() {
            private double base = maxHealthValue;

            @Override
            public double getValue() {
                return base;
            }

            @Override
            public double getBaseValue() {
                return base;
            }

            @Override
            public void setBaseValue(double value) {
                base = value;
            }
        };
    }

    public double getMaxHealth() {
        return maxHealth.getValue();
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + getMaxHealth());
        }
        this.health = health;
        if (health == 0) {
            server.handleDeath(this);
        }
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Only max health has an instance here, so any other attribute gives null even where a
        // real living entity has one.
        return attribute == Attribute.GENERIC_MAX_HEALTH ? maxHealth : null;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public void playEffect(EntityEffect effect) {
    }
}
