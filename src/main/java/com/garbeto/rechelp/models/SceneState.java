/*
 * Captures a player's state at one moment, namely UUID, position, inventory, health, food level,
 * saturation, active potion effects, game mode and, when the config allows, whether the name tag
 * is hidden, and applies it back to a player later. The public constructor reads the live player,
 * the private one serves deserialize, and restore applies the fields in a fixed order ending with
 * the name tag and an inventory refresh. serialize and deserialize use matching keys for the same
 * fields.
 */
package com.garbeto.rechelp.models;

import com.garbeto.rechelp.RecHelp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;

@SerializableAs("SceneState")
public class SceneState implements ConfigurationSerializable {
    private final UUID playerUuid;
    private final SavedPosition location;
    private final InventoryBackup inventory;
    private final double health;
    private final int hunger;
    private final float saturation;
    private final List<PotionEffect> potionEffects;
    /**
     * Kept as the enum name so it is stored as plain text.
     */
    private final String gamemode;
    private final boolean nametagHidden;

    public SceneState(Player player) {
        this.playerUuid = player.getUniqueId();
        this.location = new SavedPosition(player.getLocation());
        this.inventory = new InventoryBackup(player.getInventory());
        this.health = player.getHealth();
        this.hunger = player.getFoodLevel();
        this.saturation = player.getSaturation();
        this.potionEffects = new ArrayList<>(player.getActivePotionEffects());
        this.gamemode = player.getGameMode().name();

        RecHelp plugin = JavaPlugin.getPlugin(RecHelp.class);
        // The setting defaults to true when absent; with it off, false is stored whatever the tag
        // looks like.
        if (plugin.getConfig().getBoolean("nametags.save-with-scenes", true)) {
            this.nametagHidden = plugin.getNameTagManager().isNametagHidden(player.getUniqueId());
        } else {
            this.nametagHidden = false;
        }
    }

    private SceneState(UUID playerUuid, SavedPosition location, InventoryBackup inventory,
                       double health, int hunger, float saturation, List<PotionEffect> potionEffects,
                       String gamemode, boolean nametagHidden) {
        this.playerUuid = playerUuid;
        this.location = location;
        this.inventory = inventory;
        this.health = health;
        this.hunger = hunger;
        this.saturation = saturation;
        this.potionEffects = potionEffects;
        this.gamemode = gamemode;
        this.nametagHidden = nametagHidden;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public boolean isNametagHidden() {
        return nametagHidden;
    }

    public void restore(Player player) {
        Location loc = location.toLocation();
        // A null location skips the teleport but the rest of the state is still applied.
        // A riding tag display would make the server refuse the teleport; the tag is rebuilt
        // after it.
        if (loc != null) {
            player.eject();
            player.teleport(loc);
        }

        inventory.applyTo(player.getInventory());

        AttributeInstance maxHealthAttr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        // Saved health is capped to the player's current max health, or 20 when the attribute is
        // missing, so a state saved at 30 on a player now capped at 20 restores 20.
        double maxHealth = maxHealthAttr != null ? maxHealthAttr.getValue() : 20.0;
        player.setHealth(Math.min(health, maxHealth));

        player.setFoodLevel(hunger);
        player.setSaturation(saturation);

        // Current effects are removed before the saved ones are added, so the player ends with
        // exactly the saved set rather than a mix.
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        for (PotionEffect effect : potionEffects) {
            player.addPotionEffect(effect);
        }

        try {
            // A stored name that is not a GameMode constant leaves the current mode unchanged and
            // the restore goes on.
            player.setGameMode(GameMode.valueOf(gamemode));
        } catch (IllegalArgumentException ignored) {}

        RecHelp plugin = JavaPlugin.getPlugin(RecHelp.class);
        // The setting is read again at restore time: off leaves the tag as it is, and on shows the
        // tag for a state captured while it was off, since that stored false.
        if (plugin.getConfig().getBoolean("nametags.save-with-scenes", true)) {
            if (nametagHidden) {
                plugin.getNameTagManager().hideNametag(player);
            } else {
                plugin.getNameTagManager().showNametag(player);
            }
        }

        player.updateInventory();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("uuid", playerUuid.toString());
        map.put("location", location);
        map.put("inventory", inventory);
        map.put("health", health);
        map.put("hunger", hunger);
        // Widened to double for storage; deserialize reads it back through Number, so either
        // numeric type loads.
        map.put("saturation", (double) saturation);
        map.put("effects", potionEffects);
        map.put("gamemode", gamemode);
        map.put("nametagHidden", nametagHidden);
        return map;
    }

    @SuppressWarnings({"unchecked", "unused"})
    public static SceneState deserialize(Map<String, Object> map) {
        UUID uuid = UUID.fromString((String) map.get("uuid"));
        SavedPosition location = (SavedPosition) map.get("location");
        InventoryBackup inventory = (InventoryBackup) map.get("inventory");
        double health = ((Number) map.get("health")).doubleValue();
        int hunger = ((Number) map.get("hunger")).intValue();
        float saturation = ((Number) map.get("saturation")).floatValue();
        List<PotionEffect> effects = (List<PotionEffect>) map.get("effects");
        if (effects == null) effects = new ArrayList<>();
        String gamemode = (String) map.get("gamemode");
        // Entries without this key restore with the tag shown when the setting is on.
        boolean nametagHidden = map.containsKey("nametagHidden") ? (Boolean) map.get("nametagHidden") : false;

        return new SceneState(uuid, location, inventory, health, hunger, saturation, effects, gamemode, nametagHidden);
    }
}
