// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();
    BlockData getBlockData();
    boolean update(boolean force, boolean applyPhysics);
}
