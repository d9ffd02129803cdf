/*
 * Records one player's identity, world, inventory, held slot, health, hunger and experience at a
 * single moment, under a snapshot id and a reason. The capturing constructor reads a live Player
 * and clones every item stack; the full constructor, used by deserialize, stores its arrays as
 * given. The item getters return clones, so the stored arrays are never handed out. isIdenticalTo
 * compares the gameplay state of two snapshots, and serialize and deserialize convert to and from
 * a Bukkit configuration map, widening floats to doubles on the way out.
 */
package com.garbeto.rechelp.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

@SerializableAs("PlayerStateSnapshot")
public class PlayerStateSnapshot implements ConfigurationSerializable {

    private final UUID playerUuid;
    private final String username;
    private final String snapshotId; // unique ID for the snapshot
    /**
     * Set at capture time or read from the stored map, and not used by isIdenticalTo.
     */
    private final long timestamp;
    private final String reason;
    private final String worldName;

    // Items
    private final ItemStack[] storageContents;
    private final ItemStack[] armorContents;
    private final ItemStack[] extraContents;
    private final int heldItemSlot;

    // Status
    private final double health;
    /**
     * Stored and serialized, but left out of isIdenticalTo.
     */
    private final double maxHealth;
    private final int foodLevel;
    private final float saturation;
    private final float exhaustion;
    private final int xpLevel;
    private final float xpProgress;
    private final int totalExperience;

    /**
     * Reads everything from the live player at call time; the timestamp is the current time in
     * milliseconds.
     */
    public PlayerStateSnapshot(Player player, String snapshotId, String reason) {
        this.playerUuid = player.getUniqueId();
        this.username = player.getName();
        this.snapshotId = snapshotId;
        this.timestamp = System.currentTimeMillis();
        this.reason = reason;
        this.worldName = player.getWorld().getName();

        PlayerInventory inv = player.getInventory();
        this.storageContents = cloneItemStacks(inv.getStorageContents());
        this.armorContents = cloneItemStacks(inv.getArmorContents());
        this.extraContents = cloneItemStacks(inv.getExtraContents());
        // The selected hotbar index at capture, kept separate from the item arrays.
        this.heldItemSlot = inv.getHeldItemSlot();

        this.health = player.getHealth();
        // getAttribute can return null, in which case the value falls back to 20.0.
        AttributeInstance maxHealthAttr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        this.maxHealth = maxHealthAttr != null ? maxHealthAttr.getValue() : 20.0;
        this.foodLevel = player.getFoodLevel();
        this.saturation = player.getSaturation();
        this.exhaustion = player.getExhaustion();
        this.xpLevel = player.getLevel();
        this.xpProgress = player.getExp();
        this.totalExperience = player.getTotalExperience();
    }

    /**
     * Stores the three item arrays without cloning, so the caller hands them over and must not
     * change them afterwards; deserialize passes arrays freshly made by toArray.
     */
    public PlayerStateSnapshot(UUID playerUuid, String username, String snapshotId, long timestamp, String reason,
                               String worldName, ItemStack[] storageContents, ItemStack[] armorContents,
                               ItemStack[] extraContents, int heldItemSlot, double health, double maxHealth,
                               int foodLevel, float saturation, float exhaustion, int xpLevel, float xpProgress,
                               int totalExperience) {
        this.playerUuid = playerUuid;
        this.username = username;
        this.snapshotId = snapshotId;
        this.timestamp = timestamp;
        this.reason = reason;
        this.worldName = worldName;
        this.storageContents = storageContents;
        this.armorContents = armorContents;
        this.extraContents = extraContents;
        this.heldItemSlot = heldItemSlot;
        this.health = health;
        this.maxHealth = maxHealth;
        this.foodLevel = foodLevel;
        this.saturation = saturation;
        this.exhaustion = exhaustion;
        this.xpLevel = xpLevel;
        this.xpProgress = xpProgress;
        this.totalExperience = totalExperience;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getUsername() {
        return username;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getReason() {
        return reason;
    }

    public String getWorldName() {
        return worldName;
    }

    /**
     * Each call returns a new deep copy, so editing the result leaves the snapshot unchanged.
     */
    public ItemStack[] getStorageContents() {
        return cloneItemStacks(storageContents);
    }

    public ItemStack[] getArmorContents() {
        return cloneItemStacks(armorContents);
    }

    public ItemStack[] getExtraContents() {
        return cloneItemStacks(extraContents);
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public double getHealth() {
        return health;
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public float getExhaustion() {
        return exhaustion;
    }

    public int getXpLevel() {
        return xpLevel;
    }

    public float getXpProgress() {
        return xpProgress;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    /**
     * Compares the world, held slot, health, hunger, experience and every item slot. Player UUID,
     * username, snapshot id, timestamp, reason and max health are not compared, so snapshots of
     * different players can count as identical. this.worldName must be non-null because equals is
     * called on it. Numbers are compared exactly, so an exhaustion of 0.5 against 0.50001 already
     * counts as different.
     */
    public boolean isIdenticalTo(PlayerStateSnapshot other) {
        if (other == null) return false;
        if (!this.worldName.equals(other.worldName)) return false;
        if (this.heldItemSlot != other.heldItemSlot) return false;
        // Double.compare and Float.compare treat NaN as equal to itself and keep 0.0 and -0.0
        // apart, unlike ==.
        if (Double.compare(this.health, other.health) != 0) return false;
        if (this.foodLevel != other.foodLevel) return false;
        if (Float.compare(this.saturation, other.saturation) != 0) return false;
        if (Float.compare(this.exhaustion, other.exhaustion) != 0) return false;
        if (this.xpLevel != other.xpLevel) return false;
        if (Float.compare(this.xpProgress, other.xpProgress) != 0) return false;
        if (this.totalExperience != other.totalExperience) return false;

        // Compare storage contents
        if (!isItemStackArrayEqual(this.storageContents, other.storageContents)) return false;
        // Compare armor contents
        if (!isItemStackArrayEqual(this.armorContents, other.armorContents)) return false;
        // Compare extra contents
        if (!isItemStackArrayEqual(this.extraContents, other.extraContents)) return false;

        return true;
    }

    /**
     * Two null arrays count as equal and one null array as unequal; otherwise slots are matched by
     * position. isSimilar ignores stack size, so the amount is checked separately: 64 dirt against
     * 32 dirt passes isSimilar but fails the amount test.
     */
    private boolean isItemStackArrayEqual(ItemStack[] arr1, ItemStack[] arr2) {
        if (arr1 == null || arr2 == null) return arr1 == arr2;
        if (arr1.length != arr2.length) return false;
        for (int i = 0; i < arr1.length; i++) {
            ItemStack item1 = arr1[i];
            ItemStack item2 = arr2[i];
            if (item1 == null && item2 == null) continue;
            if (item1 == null || item2 == null) return false;
            if (!item1.isSimilar(item2)) return false;
            if (item1.getAmount() != item2.getAmount()) return false;
        }
        return true;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        // The UUID is stored as a string and parsed back with UUID.fromString.
        map.put("uuid", playerUuid.toString());
        map.put("username", username);
        map.put("snapshotId", snapshotId);
        map.put("timestamp", timestamp);
        map.put("reason", reason);
        map.put("worldName", worldName);
        map.put("storage", listFromArray(storageContents));
        map.put("armor", listFromArray(armorContents));
        map.put("extra", listFromArray(extraContents));
        map.put("heldItemSlot", heldItemSlot);
        map.put("health", health);
        map.put("maxHealth", maxHealth);
        map.put("foodLevel", foodLevel);
        // Widening a float to a double is exact, so floatValue in deserialize gives back the same
        // float; for example, 5.0f is written as 5.0.
        map.put("saturation", (double) saturation);
        map.put("exhaustion", (double) exhaustion);
        map.put("xpLevel", xpLevel);
        map.put("xpProgress", (double) xpProgress);
        map.put("totalExperience", totalExperience);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static PlayerStateSnapshot deserialize(Map<String, Object> map) {
        // A missing uuid, or any missing numeric key further down, throws here because nothing
        // checks for null; missing item lists become empty arrays instead.
        UUID uuid = UUID.fromString((String) map.get("uuid"));
        String username = (String) map.get("username");
        String snapshotId = (String) map.get("snapshotId");
        long timestamp = ((Number) map.get("timestamp")).longValue();
        String reason = (String) map.get("reason");
        String worldName = (String) map.get("worldName");

        List<ItemStack> storageList = (List<ItemStack>) map.get("storage");
        List<ItemStack> armorList = (List<ItemStack>) map.get("armor");
        List<ItemStack> extraList = (List<ItemStack>) map.get("extra");

        // toArray copies each list into a new array, so the snapshot does not share storage with
        // the map's lists.
        ItemStack[] storage = storageList != null ? storageList.toArray(new ItemStack[0]) : new ItemStack[0];
        ItemStack[] armor = armorList != null ? armorList.toArray(new ItemStack[0]) : new ItemStack[0];
        ItemStack[] extra = extraList != null ? extraList.toArray(new ItemStack[0]) : new ItemStack[0];

        // Every number is read through Number because the map may hold Integer, Long or Double
        // depending on how it was loaded.
        int heldItemSlot = ((Number) map.get("heldItemSlot")).intValue();
        double health = ((Number) map.get("health")).doubleValue();
        double maxHealth = ((Number) map.get("maxHealth")).doubleValue();
        int foodLevel = ((Number) map.get("foodLevel")).intValue();
        float saturation = ((Number) map.get("saturation")).floatValue();
        float exhaustion = ((Number) map.get("exhaustion")).floatValue();
        int xpLevel = ((Number) map.get("xpLevel")).intValue();
        float xpProgress = ((Number) map.get("xpProgress")).floatValue();
        int totalExperience = ((Number) map.get("totalExperience")).intValue();

        return new PlayerStateSnapshot(uuid, username, snapshotId, timestamp, reason, worldName, storage, armor, extra,
                heldItemSlot, health, maxHealth, foodLevel, saturation, exhaustion, xpLevel, xpProgress, totalExperience);
    }

    /**
     * A null array becomes an empty array, null slots stay null, and each non-null stack is
     * cloned; the constructor and every item getter use this.
     */
    private ItemStack[] cloneItemStacks(ItemStack[] items) {
        if (items == null) return new ItemStack[0];
        ItemStack[] clone = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            clone[i] = items[i] != null ? items[i].clone() : null;
        }
        return clone;
    }

    /**
     * Keeps null slots as null entries, so list positions still match inventory slots after
     * deserialize.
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
