// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public interface Display extends Entity {
    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    void setBillboard(Billboard billboard);

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }
}
