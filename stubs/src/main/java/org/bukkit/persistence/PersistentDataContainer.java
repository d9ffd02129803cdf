// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    void remove(NamespacedKey key);
}
