// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit.block;

import java.util.regex.Pattern;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

// A block is a view onto one position of its world's block store; its state is a snapshot that
// update() writes back.
public class CraftBlock implements Block {
    private static final Pattern DATA = Pattern.compile("(minecraft:)?[a-z0-9_]+(\\[[a-z0-9_=,]*\\])?");

    // What a world stores at one position: the data, and for containers and signs their contents.
    public static final class Stored {
        public Data data;
        public CraftInventory inventory;
        public String[][] lines;

        public Stored(Data data) {
            this.data = data;
            resetTile();
        }

        void resetTile() {
            inventory = data.isContainer() ? new CraftInventory(null, data.containerSize(), data.getMaterialName()) : null;
            lines = data.isSign() ? new String[][] {{"", "", "", ""}, {"", "", "", ""}} : null;
        }
    }

    public record Data(String asString) implements BlockData {
        public static Data parse(String text) {
            String value = text.trim().toLowerCase();
            // Only the shape of the text is checked, so an unknown material or property is
            // accepted here, where Bukkit's createBlockData throws IllegalArgumentException for
            // it.
            if (!DATA.matcher(value).matches()) {
                throw new IllegalArgumentException("Could not parse data: " + text);
            }
            return new Data(value.startsWith("minecraft:") ? value : "minecraft:" + value);
        }

        @Override
        public String getAsString() {
            return asString;
        }

        public String getMaterialName() {
            int bracket = asString.indexOf('[');
            return asString.substring("minecraft:".length(), bracket < 0 ? asString.length() : bracket);
        }

        /**
         * Because of the "chest" suffix, ender_chest counts as a container and gets 27 slots here,
         * though in Bukkit an ender chest's state is not a Container.
         */
        boolean isContainer() {
            String name = getMaterialName();
            return name.endsWith("chest") || name.equals("barrel") || name.endsWith("shulker_box") || name.equals("hopper")
                    || name.equals("dispenser") || name.equals("dropper") || name.endsWith("furnace") || name.equals("smoker");
        }

        int containerSize() {
            String name = getMaterialName();
            if (name.equals("hopper")) {
                return 5;
            }
            if (name.equals("dispenser") || name.equals("dropper")) {
                return 9;
            }
            return name.endsWith("furnace") || name.equals("smoker") ? 3 : 27;
        }

        boolean isSign() {
            return getMaterialName().endsWith("_sign");
        }
    }

    private final CraftWorld world;
    private final int x;
    private final int y;
    private final int z;

    public CraftBlock(CraftWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private Stored stored() {
        return world.storedBlock(x, y, z);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public BlockData getBlockData() {
        return stored().data;
    }

    @Override
    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    // Placing another kind of block drops what the old one held; the same kind keeps it.
    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        // The applyPhysics flag is ignored and no neighbouring block is updated, unlike the real
        // block, which applies physics when the flag is true.
        Stored stored = stored();
        Data next = (Data) data;
        boolean sameKind = stored.data.getMaterialName().equals(next.getMaterialName());
        stored.data = next;
        if (!sameKind) {
            stored.resetTile();
        }
    }

    @Override
    public BlockState getState() {
        Stored stored = stored();
        if (stored.inventory != null) {
            return new ContainerState(this, stored);
        }
        if (stored.lines != null) {
            return new SignState(this, stored);
        }
        return new State(this, stored);
    }

    @Override
    public String toString() {
        return x + " " + y + " " + z + " " + stored().data.getAsString();
    }

    public static class State implements BlockState {
        protected final CraftBlock block;
        protected final Data data;

        State(CraftBlock block, Stored stored) {
            this.block = block;
            this.data = stored.data;
        }

        @Override
        public Block getBlock() {
            return block;
        }

        @Override
        public BlockData getBlockData() {
            return data;
        }

        protected boolean placed() {
            return block.stored().data.getMaterialName().equals(data.getMaterialName());
        }

        // Without force, a block that has become another kind is left alone.
        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (!placed() && !force) {
                return false;
            }
            block.setBlockData(data, applyPhysics);
            writeTile(block.stored());
            return true;
        }

        protected void writeTile(Stored stored) {
        }
    }

    public static class ContainerState extends State implements Container {
        private final CraftInventory snapshot;

        ContainerState(CraftBlock block, Stored stored) {
            super(block, stored);
            this.snapshot = new CraftInventory(this, stored.inventory.getSize(), stored.inventory.getTitle());
            snapshot.setContents(stored.inventory.getContents());
        }

        // While the block is still of this kind, the state's inventory is the block's live one.
        @Override
        public Inventory getInventory() {
            return placed() && block.stored().inventory != null ? block.stored().inventory : snapshot;
        }

        @Override
        public Inventory getSnapshotInventory() {
            return snapshot;
        }

        @Override
        protected void writeTile(Stored stored) {
            if (stored.inventory != null) {
                ItemStack[] contents = snapshot.getContents();
                stored.inventory.setContents(contents.length > stored.inventory.getSize()
                        ? java.util.Arrays.copyOf(contents, stored.inventory.getSize()) : contents);
            }
        }
    }

    public static class SignState extends State implements Sign {
        private final String[][] lines;

        SignState(CraftBlock block, Stored stored) {
            super(block, stored);
            this.lines = new String[][] {stored.lines[0].clone(), stored.lines[1].clone()};
        }

        @Override
        public SignSide getSide(Side side) {
            String[] sideLines = lines[side.ordinal()];
            return new SignSide() {
                @Override
                public String getLine(int index) {
                    return sideLines[index];
                }

                @Override
                public void setLine(int index, String line) {
                    sideLines[index] = line == null ? "" : line;
                }
            };
        }

        @Override
        protected void writeTile(Stored stored) {
            if (stored.lines != null) {
                stored.lines[0] = lines[0].clone();
                stored.lines[1] = lines[1].clone();
            }
        }
    }
}
