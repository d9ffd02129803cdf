// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

// What a player has open: the top inventory (slots 0..size-1 in raw numbering) above their own.
public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();

    /**
     * Only subtracts; Bukkit also reorders player slots, hotbar first.
     */
    default int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        return rawSlot < top ? rawSlot : rawSlot - top;
    }

    default ItemStack getItem(int rawSlot) {
        if (rawSlot < 0) {
            return null;
        }
        int top = getTopInventory().getSize();
        return rawSlot < top ? getTopInventory().getItem(rawSlot) : getBottomInventory().getItem(rawSlot - top);
    }

    default void setItem(int rawSlot, ItemStack item) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) {
            getTopInventory().setItem(rawSlot, item);
        } else {
            getBottomInventory().setItem(rawSlot - top, item);
        }
    }
}
