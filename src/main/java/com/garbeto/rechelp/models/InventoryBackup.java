/*
 * Keeps a copy of a player's storage, armor and extra inventory slots along with the creation
 * time, restores it onto an inventory, and round-trips through a Bukkit configuration map. Item
 * stacks are cloned on the way in through the public constructors, in every getter and in applyTo,
 * so neither callers nor the live inventory share stack objects with the backup. The private
 * constructor used by deserialize stores the arrays it receives as they are.
 */
package com.garbeto.rechelp.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

@SerializableAs("InventoryBackup")
public class InventoryBackup implements ConfigurationSerializable {

    private final ItemStack[] storageContents;
    private final ItemStack[] armorContents;
    private final ItemStack[] extraContents;
    /**
     * Milliseconds since the epoch at creation; deserialize keeps the stored value instead of
     * taking a new one.
     */
    private final long timestamp;

    public InventoryBackup(ItemStack[] storageContents, ItemStack[] armorContents, ItemStack[] extraContents) {
        this.storageContents = cloneItemStacks(storageContents);
        this.armorContents = cloneItemStacks(armorContents);
        this.extraContents = cloneItemStacks(extraContents);
        this.timestamp = System.currentTimeMillis();
    }

    public InventoryBackup(PlayerInventory playerInventory) {
        this.storageContents = cloneItemStacks(playerInventory.getStorageContents());
        this.armorContents = cloneItemStacks(playerInventory.getArmorContents());
        this.extraContents = cloneItemStacks(playerInventory.getExtraContents());
        this.timestamp = System.currentTimeMillis();
    }

    private InventoryBackup(ItemStack[] storageContents, ItemStack[] armorContents, ItemStack[] extraContents, long timestamp) {
        this.storageContents = storageContents;
        this.armorContents = armorContents;
        this.extraContents = extraContents;
        this.timestamp = timestamp;
    }

    public ItemStack[] getStorageContents() {
        return cloneItemStacks(storageContents);
    }

    public ItemStack[] getArmorContents() {
        return cloneItemStacks(armorContents);
    }

    public ItemStack[] getExtraContents() {
        return cloneItemStacks(extraContents);
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Fresh clones are handed over, so the same backup can be applied again and later changes to
     * the inventory never touch the stored stacks.
     */
    public void applyTo(PlayerInventory playerInventory) {
        playerInventory.setStorageContents(cloneItemStacks(storageContents));
        playerInventory.setArmorContents(cloneItemStacks(armorContents));
        playerInventory.setExtraContents(cloneItemStacks(extraContents));
    }

    /**
     * A null array becomes an empty one and null slots stay null. For example, [sword, null, 16
     * torches] yields a three-slot array with its own sword and torch stacks and the same gap.
     */
    private ItemStack[] cloneItemStacks(ItemStack[] items) {
        if (items == null) return new ItemStack[0];
        ItemStack[] clone = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            clone[i] = items[i] != null ? items[i].clone() : null;
        }
        return clone;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("timestamp", timestamp);
        map.put("storage", listFromArray(storageContents));
        map.put("armor", listFromArray(armorContents));
        map.put("extra", listFromArray(extraContents));
        return map;
    }

    @SuppressWarnings("unchecked")
    public static InventoryBackup deserialize(Map<String, Object> map) {
        // Read through Number because the map may hold it as Integer or Long. A missing timestamp
        // throws NullPointerException, while a missing item list becomes an empty array.
        long timestamp = ((Number) map.get("timestamp")).longValue();
        List<ItemStack> storageList = (List<ItemStack>) map.get("storage");
        List<ItemStack> armorList = (List<ItemStack>) map.get("armor");
        List<ItemStack> extraList = (List<ItemStack>) map.get("extra");

        ItemStack[] storage = storageList != null ? storageList.toArray(new ItemStack[0]) : new ItemStack[0];
        ItemStack[] armor = armorList != null ? armorList.toArray(new ItemStack[0]) : new ItemStack[0];
        ItemStack[] extra = extraList != null ? extraList.toArray(new ItemStack[0]) : new ItemStack[0];

        return new InventoryBackup(storage, armor, extra, timestamp);
    }

    /**
     * Null slots are kept as null entries, so slot positions survive the round trip.
     */
    private List<ItemStack> listFromArray(ItemStack[] array) {
        List<ItemStack> list = new ArrayList<>();
        if (array != null) {
            for (ItemStack item : array) {
                list.add(item);
            }
        }
        return list;
    }
}
