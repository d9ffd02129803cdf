// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.block.data;

public interface BlockData {
    String getAsString();
}
