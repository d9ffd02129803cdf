// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

// Values are kept under the key's "namespace:key" text, so a saved container reads back the same.
public class CraftPersistentDataContainer implements PersistentDataContainer {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key.toString()));
    }

    /**
     * Values are kept as given and never converted to the type's primitive form. A stored value of
     * another type gives null here, where Bukkit throws IllegalArgumentException.
     */
    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key.toString());
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key.toString(), value);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key.toString());
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Map<String, Object> asMap() {
        return new LinkedHashMap<>(values);
    }

    public CraftPersistentDataContainer copy() {
        return fromMap(values);
    }

    public static CraftPersistentDataContainer fromMap(Map<String, Object> map) {
        CraftPersistentDataContainer container = new CraftPersistentDataContainer();
        container.values.putAll(map);
        return container;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CraftPersistentDataContainer c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
