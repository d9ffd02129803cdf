// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;

/**
 * No equals or hashCode here: two colours with the same parts are different to equals, while
 * Bukkit's Color compares them by value.
 */
@SerializableAs("Color")
public final class Color implements ConfigurationSerializable {
    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    private Color(int alpha, int red, int green, int blue) {
        for (int part : new int[] {alpha, red, green, blue}) {
            if (part < 0 || part > 255) {
                throw new IllegalArgumentException("Colour part out of range: " + part);
            }
        }
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }

    public int asARGB() {
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("ALPHA", alpha);
        map.put("RED", red);
        map.put("GREEN", green);
        map.put("BLUE", blue);
        return map;
    }

    public static Color deserialize(Map<String, Object> map) {
        return new Color(((Number) map.getOrDefault("ALPHA", 255)).intValue(), ((Number) map.get("RED")).intValue(),
                ((Number) map.get("GREEN")).intValue(), ((Number) map.get("BLUE")).intValue());
    }

    @Override
    public String toString() {
        return "Color[argb=0x" + Integer.toHexString(asARGB()) + "]";
    }
}
