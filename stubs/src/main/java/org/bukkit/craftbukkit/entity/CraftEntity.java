// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;

public class CraftEntity implements Entity {
    protected final CraftServer server;
    protected final String kind;
    protected UUID uniqueId = UUID.randomUUID();
    protected Location location;
    protected boolean valid = true;
    private final List<Entity> passengers = new ArrayList<>();
    private CraftEntity vehicle;
    private String customName;
    private boolean customNameVisible;

    public CraftEntity(CraftServer server, String kind, Location location) {
        this.server = server;
        this.kind = kind;
        this.location = location.clone();
    }

    public String getKind() {
        return kind;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return customName != null ? customName : kind;
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String permission) {
        // Always false here, while a real entity resolves a permission's default for a
        // non-operator, so a permission that defaults to true would pass there.
        return false;
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    // Moves the entity and whatever rides it, with no events.
    public void moveTo(Location to) {
        World old = location.getWorld();
        this.location = to.clone();
        if (old != to.getWorld()) {
            ((CraftWorld) old).removeEntity(this);
            if (valid) {
                ((CraftWorld) to.getWorld()).addEntity(this);
            }
        }
        for (Entity passenger : passengers) {
            ((CraftEntity) passenger).moveTo(to);
        }
    }

    // As on the real server, an entity that others ride is not teleported.
    @Override
    public boolean teleport(Location target) {
        // An entity that is itself riding is moved without leaving its vehicle, and a removed one
        // is still moved; the real teleport dismounts the rider first and refuses an entity that
        // is already removed.
        if (!passengers.isEmpty()) {
            return false;
        }
        moveTo(target);
        return true;
    }

    @Override
    public boolean teleport(Entity destination) {
        return teleport(destination.getLocation());
    }

    @Override
    public boolean hasMetadata(String key) {
        // Nothing sets metadata on the stand-in's entities.
        return false;
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        CraftEntity rider = (CraftEntity) passenger;
        if (rider == this || passengers.contains(rider)) {
            return false;
        }
        if (rider.vehicle != null) {
            rider.vehicle.passengers.remove(rider);
        }
        rider.vehicle = this;
        passengers.add(rider);
        rider.moveTo(location);
        return true;
    }

    @Override
    public boolean eject() {
        boolean had = !passengers.isEmpty();
        for (Entity passenger : passengers) {
            ((CraftEntity) passenger).vehicle = null;
        }
        passengers.clear();
        return had;
    }

    @Override
    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean isDead() {
        return !valid;
    }

    @Override
    public void remove() {
        valid = false;
        ((CraftWorld) getWorld()).removeEntity(this);
        for (Entity passenger : passengers) {
            ((CraftEntity) passenger).vehicle = null;
        }
        passengers.clear();
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    @Override
    public String toString() {
        return kind + (customName != null ? " \"" + customName + "\"" : "") + " at " + location;
    }
}
