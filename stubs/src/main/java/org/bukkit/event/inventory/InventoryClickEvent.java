// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
    private final int rawSlot;
    private final ClickType click;
    private final int hotbarButton;
    private ItemStack current;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarButton) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.hotbarButton = hotbarButton;
        // The item is read once, at construction. Bukkit's getCurrentItem reads the view's slot on
        // each call.
        this.current = view.getItem(rawSlot);
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return view.convertSlot(rawSlot);
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public int getHotbarButton() {
        return hotbarButton;
    }

    public ItemStack getCurrentItem() {
        return current;
    }

    /**
     * Only this event's field changes. In Bukkit this also writes the item into the clicked slot
     * of the view.
     */
    public void setCurrentItem(ItemStack item) {
        this.current = item;
    }
}
