// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends ConfigurationSerializable, Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    Component displayName();
    void displayName(Component name);
    List<Component> lore();
    void lore(List<? extends Component> lore);
    List<String> getLore();
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
