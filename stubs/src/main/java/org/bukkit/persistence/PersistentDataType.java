// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
        @Override
        public Class<String> getComplexType() {
            return String.class;
        }
    };

    Class<C> getComplexType();
}
