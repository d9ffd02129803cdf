// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Entity[] getEntities();
}
