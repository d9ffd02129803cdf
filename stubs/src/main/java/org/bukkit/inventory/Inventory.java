// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    InventoryHolder getHolder();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    void clear();
}
