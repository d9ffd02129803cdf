// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

// Sounds are named constants; the stand-in keeps just the names RecHelp plays, so an unknown name
// in config fails in valueOf as it would on a server.
public interface Sound {
    Map<String, Sound> BY_NAME = new LinkedHashMap<>();

    Sound ENTITY_ENDERMAN_TELEPORT = Named.of("ENTITY_ENDERMAN_TELEPORT");
    Sound ENTITY_ENDER_DRAGON_GROWL = Named.of("ENTITY_ENDER_DRAGON_GROWL");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = Named.of("ENTITY_EXPERIENCE_ORB_PICKUP");
    Sound ENTITY_ITEM_BREAK = Named.of("ENTITY_ITEM_BREAK");
    Sound ENTITY_PLAYER_HURT = Named.of("ENTITY_PLAYER_HURT");
    Sound ENTITY_PLAYER_LEVELUP = Named.of("ENTITY_PLAYER_LEVELUP");
    Sound ENTITY_VILLAGER_NO = Named.of("ENTITY_VILLAGER_NO");
    Sound UI_BUTTON_CLICK = Named.of("UI_BUTTON_CLICK");

    String name();

    static Sound valueOf(String name) {
        Sound sound = BY_NAME.get(name);
        if (sound == null) {
            throw new IllegalArgumentException("No sound named " + name);
        }
        return sound;
    }

    record Named(String name) implements Sound {
        static Sound of(String name) {
            Sound sound = new Named(name);
            BY_NAME.put(name, sound);
            return sound;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
