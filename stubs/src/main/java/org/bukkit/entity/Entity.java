// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    boolean teleport(Entity destination);
    boolean hasMetadata(String key);
    boolean addPassenger(Entity passenger);
    boolean eject();
    List<Entity> getPassengers();
    Entity getVehicle();
    void setCustomName(String name);
    String getCustomName();
    void setCustomNameVisible(boolean visible);
    boolean isValid();
    boolean isDead();
    void remove();
}
