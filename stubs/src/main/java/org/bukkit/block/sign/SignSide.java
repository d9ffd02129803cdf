// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.block.sign;

public interface SignSide {
    String getLine(int index);
    void setLine(int index, String line);
}
