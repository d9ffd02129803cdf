// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

// Slots 0-35 storage (0-8 the hotbar), 36-39 armour from boots to helmet, 40 the off hand.
public class CraftPlayerInventory extends CraftInventory implements PlayerInventory {
    private int heldSlot;

    public CraftPlayerInventory(HumanEntity owner) {
        super(owner, 41, "Inventory");
    }

    @Override
    public ItemStack[] getStorageContents() {
        return getRange(0, 36);
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        setRange(0, 36, items);
    }

    @Override
    public ItemStack[] getArmorContents() {
        return getRange(36, 4);
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        setRange(36, 4, items);
    }

    @Override
    public ItemStack[] getExtraContents() {
        return getRange(40, 1);
    }

    @Override
    public void setExtraContents(ItemStack[] items) {
        setRange(40, 1, items);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        this.heldSlot = slot;
    }

    /**
     * Unlike Bukkit's addItem, this never merges into partial stacks of the same item and leaves
     * no leftovers map. It puts the whole stack in the first empty storage slot, or returns false.
     */
    public boolean addItem(ItemStack item) {
        for (int i = 0; i < 36; i++) {
            if (items[i] == null) {
                setItem(i, item);
                return true;
            }
        }
        return false;
    }
}
