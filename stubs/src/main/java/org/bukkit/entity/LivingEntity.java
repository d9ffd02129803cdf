// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.EntityEffect;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    double getHealth();
    void setHealth(double health);
    AttributeInstance getAttribute(Attribute attribute);
    Collection<PotionEffect> getActivePotionEffects();
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    void playEffect(EntityEffect effect);
}
