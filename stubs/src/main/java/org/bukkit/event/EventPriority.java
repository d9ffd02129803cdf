// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.event;

// Handlers run in this order; MONITOR last.
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
