// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface AbstractVillager extends NPC, InventoryHolder {
}
