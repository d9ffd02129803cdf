// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit;

import java.util.UUID;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.entity.Player;

public interface OfflinePlayer extends ConfigurationSerializable {
    String getName();
    UUID getUniqueId();
    boolean hasPlayedBefore();
    boolean isOnline();
    Player getPlayer();
    boolean isOp();
    void setOp(boolean op);
}
