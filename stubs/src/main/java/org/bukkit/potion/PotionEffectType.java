// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only three effect types exist here, unlike Bukkit's full set, and a null name gives null where
 * Bukkit throws.
 */
public abstract class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register("SPEED");
    public static final PotionEffectType NIGHT_VISION = register("NIGHT_VISION");
    public static final PotionEffectType BLINDNESS = register("BLINDNESS");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType register(String name) {
        PotionEffectType type = new PotionEffectType(name) { };
        BY_NAME.put(name, type);
        return type;
    }

    public static PotionEffectType getByName(String name) {
        return name == null ? null : BY_NAME.get(name.toUpperCase());
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
