// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Team {
    String getName();
    void addEntry(String entry);
    boolean removeEntry(String entry);
    boolean hasEntry(String entry);
    Set<String> getEntries();
    void setOption(Option option, OptionStatus status);
    OptionStatus getOption(Option option);
    void setCanSeeFriendlyInvisibles(boolean enabled);
    void unregister();

    enum Option {
        NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE
    }

    enum OptionStatus {
        ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM
    }
}
