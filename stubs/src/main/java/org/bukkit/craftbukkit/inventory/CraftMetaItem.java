// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

// Item meta keeps names and lore as legacy § text, which is what the client is shown.
public class CraftMetaItem implements ItemMeta {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    protected String displayName;
    protected List<String> lore;
    protected CraftPersistentDataContainer data = new CraftPersistentDataContainer();

    /**
     * Only player heads get their own meta class here, while CraftBukkit gives many item types,
     * such as books, potions and banners, their own meta subclass.
     */
    public static CraftMetaItem forType(Material type) {
        return type == Material.PLAYER_HEAD ? new Skull() : new CraftMetaItem();
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public Component displayName() {
        return displayName == null ? null : LEGACY.deserialize(displayName);
    }

    @Override
    public void displayName(Component name) {
        this.displayName = name == null ? null : LEGACY.serialize(name);
    }

    @Override
    public List<Component> lore() {
        if (lore == null) {
            return null;
        }
        List<Component> result = new ArrayList<>();
        lore.forEach(line -> result.add(LEGACY.deserialize(line)));
        return result;
    }

    @Override
    public void lore(List<? extends Component> lines) {
        if (lines == null) {
            this.lore = null;
            return;
        }
        List<String> result = new ArrayList<>();
        lines.forEach(line -> result.add(LEGACY.serialize(line)));
        this.lore = result;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public CraftMetaItem clone() {
        try {
            CraftMetaItem copy = (CraftMetaItem) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CraftMetaItem m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data);
    }

    /**
     * Unlike CraftBukkit, the map has no "meta-type" entry, because the material is passed to
     * deserialize instead, and persistent data sits under "data" rather than "PublicBukkitValues".
     */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        if (lore != null) {
            map.put("lore", new ArrayList<>(lore));
        }
        if (!data.isEmpty()) {
            map.put("data", data.asMap());
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static CraftMetaItem deserialize(Material type, Map<String, Object> map) {
        CraftMetaItem meta = forType(type);
        meta.displayName = (String) map.get("display-name");
        meta.lore = map.get("lore") == null ? null : new ArrayList<>((List<String>) map.get("lore"));
        if (map.get("data") instanceof Map<?, ?> data) {
            meta.data = CraftPersistentDataContainer.fromMap((Map<String, Object>) data);
        }
        if (meta instanceof Skull skull && map.get("skull-owner") != null) {
            skull.owner = UUID.fromString((String) map.get("skull-owner"));
        }
        return meta;
    }

    public static class Skull extends CraftMetaItem implements SkullMeta {
        private UUID owner;

        @Override
        public OfflinePlayer getOwningPlayer() {
            return owner == null ? null : Bukkit.getOfflinePlayer(owner);
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer player) {
            this.owner = player == null ? null : player.getUniqueId();
            return true;
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && owner == null;
        }

        @Override
        public boolean equals(Object other) {
            return super.equals(other) && Objects.equals(((Skull) other).owner, owner);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), owner);
        }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> map = super.serialize();
            if (owner != null) {
                map.put("skull-owner", owner.toString());
            }
            return map;
        }
    }
}
