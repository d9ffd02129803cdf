/*
 * Records and replays the blocks of a named area around a center point in one world. Each
 * BlockSnapshot captures one block's coordinates and its block data as a string, plus item
 * contents for containers or the four lines of each side for signs, and restore writes those back
 * into a given world. The outer backup keeps the world by name, the center as a SavedPosition, the
 * radius and the snapshot list, and both levels convert to and from maps, with snapshots nested
 * inside the backup's map.
 */
package com.garbeto.rechelp.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;
import org.bukkit.inventory.ItemStack;

@SerializableAs("SceneBlockBackup")
public class SceneBlockBackup implements ConfigurationSerializable {
    private final String name;
    private final String worldName;
    private final SavedPosition center;
    private final int radius;
    /**
     * Holds the list passed in, not a copy, and getSnapshots returns that same list.
     */
    private final List<BlockSnapshot> snapshots;

    @SerializableAs("BlockSnapshot")
    public static class BlockSnapshot implements ConfigurationSerializable {
        private final int x, y, z;
        private final String blockData;

        /**
         * One entry per slot, with null for an empty slot, so positions line up with slots on
         * restore; stays empty for blocks that are not containers.
         */
        private final List<ItemStack> containerContents;

        private final List<String> frontSignLines;
        private final List<String> backSignLines;

        public BlockSnapshot(Block block) {
            this.x = block.getX();
            this.y = block.getY();
            this.z = block.getZ();
            // This string is what restore parses back with Bukkit.createBlockData, so block type
            // and properties survive a round trip through storage.
            this.blockData = block.getBlockData().getAsString();
            this.containerContents = new ArrayList<>();
            this.frontSignLines = new ArrayList<>();
            this.backSignLines = new ArrayList<>();

            BlockState state = block.getState();
            if (state instanceof Container container) {
                // The snapshot inventory is this block's own, so half a double chest saves its
                // 27 slots and restores into them.
                for (ItemStack item : container.getSnapshotInventory().getContents()) {
                    // Items are cloned so later edits to the live container do not change the
                    // snapshot.
                    containerContents.add(item != null ? item.clone() : null);
                }
            } else if (state instanceof Sign sign) {
                SignSide front = sign.getSide(Side.FRONT);
                SignSide back = sign.getSide(Side.BACK);
                // Both sides are read for indexes 0 to 3 whatever their text, so even a blank sign
                // stores four entries per side.
                for (int i = 0; i < 4; i++) {
                    frontSignLines.add(front.getLine(i));
                    backSignLines.add(back.getLine(i));
                }
            }
        }

        private BlockSnapshot(int x, int y, int z, String blockData,
                              List<ItemStack> containerContents,
                              List<String> frontSignLines, List<String> backSignLines) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.blockData = blockData;
            this.containerContents = containerContents;
            this.frontSignLines = frontSignLines;
            this.backSignLines = backSignLines;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        @SuppressWarnings("UnstableApiUsage")
        public void restore(World world) {
            Block block = world.getBlockAt(x, y, z);

            // Block data is set first with physics off, so neighbours are not updated mid-restore
            // and the state fetched next reflects the restored type.
            block.setBlockData(Bukkit.createBlockData(blockData), false);

            BlockState state = block.getState();
            // The check runs on the restored block, so contents go back only when the saved data
            // made it a container again and contents were captured.
            if (state instanceof Container container && !containerContents.isEmpty()) {
                ItemStack[] contents = containerContents.toArray(new ItemStack[0]);
                // update writes the state's snapshot inventory to the block, so the items go there.
                container.getSnapshotInventory().setContents(contents);
                // Forced so the state is written even if the block type changed, again without
                // physics.
                container.update(true, false);
            } else if (state instanceof Sign sign) {
                // Each side is written only when four lines were stored, since the loop reads
                // indexes 0 to 3; with no stored lines the text stays as the new block has it, but
                // update still runs.
                if (frontSignLines.size() >= 4) {
                    SignSide front = sign.getSide(Side.FRONT);
                    for (int i = 0; i < 4; i++) {
                        front.setLine(i, frontSignLines.get(i));
                    }
                }
                if (backSignLines.size() >= 4) {
                    SignSide back = sign.getSide(Side.BACK);
                    for (int i = 0; i < 4; i++) {
                        back.setLine(i, backSignLines.get(i));
                    }
                }
                sign.update(true, false);
            }
        }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> map = new HashMap<>();
            map.put("x", x);
            map.put("y", y);
            map.put("z", z);
            map.put("data", blockData);

            // Empty lists are left out, and deserialize puts empty lists back for missing keys, so
            // a plain block stores only coordinates and data.
            if (!containerContents.isEmpty()) {
                map.put("contents", containerContents);
            }
            if (!frontSignLines.isEmpty()) {
                map.put("front", frontSignLines);
            }
            if (!backSignLines.isEmpty()) {
                map.put("back", backSignLines);
            }

            return map;
        }

        public static BlockSnapshot deserialize(Map<String, Object> map) {
            // Number covers whichever integer type the loaded value has.
            int x = ((Number) map.get("x")).intValue();
            int y = ((Number) map.get("y")).intValue();
            int z = ((Number) map.get("z")).intValue();
            String blockData = (String) map.get("data");

            List<ItemStack> containerContents = (List<ItemStack>) map.get("contents");
            if (containerContents == null) containerContents = new ArrayList<>();
            List<String> frontSignLines = (List<String>) map.get("front");
            if (frontSignLines == null) frontSignLines = new ArrayList<>();
            List<String> backSignLines = (List<String>) map.get("back");
            if (backSignLines == null) backSignLines = new ArrayList<>();

            return new BlockSnapshot(x, y, z, blockData, containerContents,
                    frontSignLines, backSignLines);
        }
    }

    public SceneBlockBackup(String name, Location center, int radius, List<BlockSnapshot> snapshots) {
        // center must have a world because its name is read here; the radius is stored as given.
        this(name, center.getWorld().getName(), new SavedPosition(center), radius, snapshots);
    }

    private SceneBlockBackup(String name, String worldName, SavedPosition center, int radius, List<BlockSnapshot> snapshots) {
        this.name = name;
        this.worldName = worldName;
        this.center = center;
        this.radius = radius;
        this.snapshots = snapshots;
    }

    public String getName() {
        return name;
    }

    public String getWorldName() {
        return worldName;
    }

    public SavedPosition getCenter() {
        return center;
    }

    public int getRadius() {
        return radius;
    }

    public List<BlockSnapshot> getSnapshots() {
        return snapshots;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("world", worldName);
        map.put("center", center);
        map.put("radius", radius);
        map.put("snapshots", snapshots);
        return map;
    }

    @SuppressWarnings("unused")
    public static SceneBlockBackup deserialize(Map<String, Object> map) {
        String name = (String) map.get("name");
        String worldName = (String) map.get("world");
        SavedPosition center = (SavedPosition) map.get("center");
        int radius = ((Number) map.get("radius")).intValue();
        List<BlockSnapshot> snapshots = (List<BlockSnapshot>) map.get("snapshots");
        if (snapshots == null) snapshots = new ArrayList<>();

        // Built from the stored world name, so a backup of a world that is not loaded still loads.
        return new SceneBlockBackup(name, worldName, center, radius, snapshots);
    }
}
