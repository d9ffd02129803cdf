// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected final Player player;

    protected PlayerEvent(Player player) {
        this(player, false);
    }

    protected PlayerEvent(Player player, boolean async) {
        super(async);
        this.player = player;
    }

    public final Player getPlayer() {
        return player;
    }
}
