/*
 * Carries the context of one dashboard inventory: its GUI type, the viewing player's UUID, an
 * optional target UUID and a page number that starts at 1. The target, the page and the inventory
 * can change after construction. getInventory returns null until setInventory is called.
 */
package com.garbeto.rechelp.models;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DashboardGuiHolder implements InventoryHolder {

    private final String guiType;
    private final UUID playerUuid;
    /**
     * Stays null when the two-argument constructor is used.
     */
    private UUID targetUuid;
    private Inventory inventory;
    private int page = 1;

    public DashboardGuiHolder(String guiType, UUID playerUuid) {
        this.guiType = guiType;
        this.playerUuid = playerUuid;
    }

    public DashboardGuiHolder(String guiType, UUID playerUuid, UUID targetUuid) {
        this.guiType = guiType;
        this.playerUuid = playerUuid;
        this.targetUuid = targetUuid;
    }

    public String getGuiType() {
        return guiType;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public void setTargetUuid(UUID targetUuid) {
        this.targetUuid = targetUuid;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
}
