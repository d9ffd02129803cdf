// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;

@SerializableAs("PotionEffect")
public class PotionEffect implements ConfigurationSerializable {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    /**
     * Bukkit's effect also carries ambient, particle and icon flags; none exist here.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    @Override
    public String toString() {
        // Bukkit prints the raw amplifier after "t-x"; this prints the amplifier plus one.
        return type.getName() + ":" + duration + "t x" + (amplifier + 1);
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("effect", type.getName());
        map.put("duration", duration);
        map.put("amplifier", amplifier);
        return map;
    }

    public static PotionEffect deserialize(Map<String, Object> map) {
        PotionEffectType type = PotionEffectType.getByName((String) map.get("effect"));
        if (type == null) {
            throw new IllegalArgumentException("Unknown effect " + map.get("effect"));
        }
        return new PotionEffect(type, ((Number) map.get("duration")).intValue(), ((Number) map.get("amplifier")).intValue());
    }
}
