// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

// The handlers of one event class, in priority order. A subclass of an event shares its parent's
// list unless it declares its own.
public class HandlerList {
    private final List<Registered> handlers = new ArrayList<>();

    public record Registered(Object owner, Class<?> eventType, EventPriority priority, boolean ignoreCancelled,
                             Consumer<Event> call) {
    }

    public synchronized void register(Registered handler) {
        handlers.add(handler);
        handlers.sort(Comparator.comparing(Registered::priority));
    }

    public synchronized List<Registered> getRegistered() {
        return new ArrayList<>(handlers);
    }
}
