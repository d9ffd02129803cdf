// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {
    Inventory getInventory();
    Inventory getSnapshotInventory();
}
