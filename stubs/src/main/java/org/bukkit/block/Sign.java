// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends BlockState {
    SignSide getSide(Side side);
}
