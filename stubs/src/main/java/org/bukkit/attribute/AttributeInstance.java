// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
    double getBaseValue();
    void setBaseValue(double value);
}
