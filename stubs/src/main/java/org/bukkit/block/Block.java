// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.block;

import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    BlockData getBlockData();
    void setBlockData(BlockData data);
    void setBlockData(BlockData data, boolean applyPhysics);
    BlockState getState();
}
