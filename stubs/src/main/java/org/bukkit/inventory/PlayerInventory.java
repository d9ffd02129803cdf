// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack[] getStorageContents();
    void setStorageContents(ItemStack[] items);
    ItemStack[] getArmorContents();
    void setArmorContents(ItemStack[] items);
    ItemStack[] getExtraContents();
    void setExtraContents(ItemStack[] items);
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
}
