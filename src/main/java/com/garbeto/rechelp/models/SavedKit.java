/*
 * Pairs a kit name with a snapshot of a player's inventory, taken from a live player or rebuilt
 * from storage, and writes that snapshot back onto a player on request. The map form nests the
 * inventory object under "inventory", and deserialize expects that value to be already rebuilt as
 * an InventoryBackup.
 */
package com.garbeto.rechelp.models;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;
import org.bukkit.entity.Player;

@SerializableAs("SavedKit")
public class SavedKit implements ConfigurationSerializable {
    private final String name;
    private final InventoryBackup inventoryBackup;

    public SavedKit(String name, InventoryBackup inventoryBackup) {
        this.name = name;
        this.inventoryBackup = inventoryBackup;
    }

    public SavedKit(String name, Player player) {
        this.name = name;
        this.inventoryBackup = new InventoryBackup(player.getInventory());
    }

    public String getName() {
        return name;
    }

    public InventoryBackup getInventoryBackup() {
        return inventoryBackup;
    }

    /**
     * updateInventory follows the write so the player's client is sent the new contents.
     */
    public void applyTo(Player player) {
        inventoryBackup.applyTo(player.getInventory());
        player.updateInventory();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("inventory", inventoryBackup);
        return map;
    }

    @SuppressWarnings("unused")
    public static SavedKit deserialize(Map<String, Object> map) {
        String name = (String) map.get("name");
        InventoryBackup inventory = (InventoryBackup) map.get("inventory");
        return new SavedKit(name, inventory);
    }
}
