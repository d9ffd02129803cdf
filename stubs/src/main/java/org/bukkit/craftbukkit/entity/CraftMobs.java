// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit.entity;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

// The kinds of entity that RecHelp spawns or clears, and that the console host can spawn.
public final class CraftMobs {
    private CraftMobs() {
    }

    /**
     * A general interface is mapped to one fixed kind, so Monster spawns a zombie and Animals a
     * cow, while the real server refuses a class that is not a concrete entity type.
     */
    public static Entity create(CraftServer server, Class<?> type, Location at) {
        if (type == TextDisplay.class) {
            return new CraftTextDisplay(server, at);
        }
        if (type == ArmorStand.class) {
            return new CraftArmorStand(server, at);
        }
        if (type == Monster.class) {
            return new CraftZombie(server, at);
        }
        if (type == Animals.class) {
            return new CraftCow(server, at);
        }
        if (type == AbstractVillager.class) {
            return new CraftVillager(server, at);
        }
        if (type == AbstractArrow.class) {
            return new CraftArrow(server, at);
        }
        if (type == Item.class) {
            // Every item spawned this way holds one stone, since no stack can be passed through
            // create.
            return new CraftItem(server, at, new ItemStack(Material.STONE));
        }
        throw new IllegalArgumentException("The stand-in cannot spawn " + type.getName());
    }

    public static Class<? extends Entity> byName(String name) {
        return switch (name) {
            case "zombie" -> Monster.class;
            case "cow" -> Animals.class;
            case "villager" -> AbstractVillager.class;
            case "armor_stand" -> ArmorStand.class;
            case "arrow" -> AbstractArrow.class;
            case "item" -> Item.class;
            case "text_display" -> TextDisplay.class;
            default -> throw new IllegalArgumentException("Unknown entity kind " + name);
        };
    }

    public static class CraftZombie extends CraftLivingEntity implements Monster {
        public CraftZombie(CraftServer server, Location at) {
            super(server, "zombie", at, 20);
        }
    }

    public static class CraftCow extends CraftLivingEntity implements Animals {
        public CraftCow(CraftServer server, Location at) {
            super(server, "cow", at, 10);
        }
    }

    public static class CraftVillager extends CraftLivingEntity implements AbstractVillager {
        private final Inventory inventory = new CraftInventory(this, 8, "Villager");

        public CraftVillager(CraftServer server, Location at) {
            super(server, "villager", at, 20);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public static class CraftArmorStand extends CraftLivingEntity implements ArmorStand {
        public CraftArmorStand(CraftServer server, Location at) {
            super(server, "armor_stand", at, 20);
        }
    }

    public static class CraftArrow extends CraftEntity implements AbstractArrow {
        private ProjectileSource shooter;

        public CraftArrow(CraftServer server, Location at) {
            super(server, "arrow", at);
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }

        @Override
        public void setShooter(ProjectileSource shooter) {
            this.shooter = shooter;
        }
    }

    public static class CraftItem extends CraftEntity implements Item {
        private final ItemStack stack;

        public CraftItem(CraftServer server, Location at, ItemStack stack) {
            super(server, "item", at);
            this.stack = stack.clone();
        }

        @Override
        public ItemStack getItemStack() {
            return stack.clone();
        }

        @Override
        public String toString() {
            return "item " + stack + " at " + location;
        }
    }

    public static class CraftTextDisplay extends CraftEntity implements TextDisplay {
        private final PersistentDataContainer data = new CraftPersistentDataContainer();
        private String text = "";
        private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1),
                new Quaternionf());
        private Billboard billboard = Billboard.FIXED;
        private Color background;
        private boolean seeThrough;

        public CraftTextDisplay(CraftServer server, Location at) {
            super(server, "text_display", at);
        }

        @Override
        public void setText(String text) {
            this.text = text;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public void setBackgroundColor(Color color) {
            this.background = color;
        }

        @Override
        public void setSeeThrough(boolean seeThrough) {
            this.seeThrough = seeThrough;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return data;
        }

        @Override
        public Transformation getTransformation() {
            return transformation;
        }

        @Override
        public void setTransformation(Transformation transformation) {
            this.transformation = transformation;
        }

        @Override
        public void setBillboard(Billboard billboard) {
            this.billboard = billboard;
        }

        @Override
        public String toString() {
            return "text_display \"" + text + "\" at " + location;
        }
    }
}
