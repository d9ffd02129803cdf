// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.attribute;

public interface Attribute {
    Attribute GENERIC_MAX_HEALTH = () -> "generic.max_health";

    String key();
}
