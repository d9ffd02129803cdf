// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;
import org.bukkit.craftbukkit.inventory.CraftMetaItem;
import org.bukkit.inventory.meta.ItemMeta;

@SerializableAs("ItemStack")
public class ItemStack implements ConfigurationSerializable, Cloneable {
    private Material type;
    private int amount;
    private CraftMetaItem meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    // Air carries no meta, as on a server; every other item hands out a copy to be edited and set back.
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? CraftMetaItem.forType(type) : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) {
            return false;
        }
        this.meta = itemMeta == null ? null : (CraftMetaItem) itemMeta.clone();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        if (other == null || other.type != type) {
            return false;
        }
        return Objects.equals(metaOrEmpty(), other.metaOrEmpty());
    }

    private CraftMetaItem metaOrEmpty() {
        return meta == null || meta.isEmpty() ? null : meta;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack item && item.amount == amount && isSimilar(item);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrEmpty());
    }

    @Override
    public String toString() {
        // Bukkit's toString reads ItemStack{TYPE x N, meta} with the whole meta; this prints type,
        // amount and display name only.
        String name = hasItemMeta() && meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "";
        return type + " x" + amount + name;
    }

    @Override
    public Map<String, Object> serialize() {
        // Bukkit adds a "v" data-version key and omits amount when it is 1; this always writes
        // amount.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (hasItemMeta()) {
            map.put("meta", meta.serialize());
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")),
                map.containsKey("amount") ? ((Number) map.get("amount")).intValue() : 1);
        Object meta = map.get("meta");
        if (meta instanceof Map<?, ?> metaMap) {
            item.meta = CraftMetaItem.deserialize(item.type, (Map<String, Object>) metaMap);
        }
        return item;
    }
}
