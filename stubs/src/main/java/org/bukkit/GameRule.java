// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit;

/**
 * Abstract here, each rule an anonymous subclass; Bukkit's GameRule is a final class.
 */
public abstract class GameRule<T> {
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", Boolean.class, true) { };
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = new GameRule<>("announceAdvancements", Boolean.class, true) { };

    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    protected GameRule(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
