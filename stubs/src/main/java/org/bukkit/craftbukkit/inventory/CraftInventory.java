// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit.inventory;

import java.util.Arrays;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

// Slots hold copies of what is put in; empty slots read as null.
public class CraftInventory implements Inventory {
    protected final ItemStack[] items;
    private final InventoryHolder holder;
    private final String title;

    public CraftInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = copy(item);
    }

    @Override
    public ItemStack[] getContents() {
        return Arrays.copyOf(items, items.length);
    }

    @Override
    public void setContents(ItemStack[] contents) {
        setRange(0, items.length, contents);
    }

    protected void setRange(int from, int length, ItemStack[] contents) {
        if (contents.length > length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + length + " or less");
        }
        for (int i = 0; i < length; i++) {
            items[from + i] = i < contents.length ? copy(contents[i]) : null;
        }
    }

    protected ItemStack[] getRange(int from, int length) {
        return Arrays.copyOfRange(items, from, from + length);
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    private static ItemStack copy(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }
}
