// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.persistence.PersistentDataContainer;

public interface TextDisplay extends Display {
    void setText(String text);
    String getText();
    void setBackgroundColor(Color color);
    void setSeeThrough(boolean seeThrough);
    PersistentDataContainer getPersistentDataContainer();
}
