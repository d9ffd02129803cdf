/*
 * Ties one inventory view to a fixed context: the GUI type, the admin and target UUIDs, a reason,
 * a snapshot id and a page number, all set once in the constructor. Only the inventory reference
 * and the restoreClicked flag can change afterwards. The flag starts false, and getInventory
 * returns null until setInventory is called.
 */
package com.garbeto.rechelp.models;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class IrpGuiHolder implements InventoryHolder {

    private final String guiType;
    private final UUID adminUuid;
    private final UUID targetUuid;
    private final String reason;
    private final String snapshotId;
    private final int page;
    private Inventory inventory;
    /**
     * The flag lives on the holder, so its value lasts as long as this holder object is kept.
     */
    private boolean restoreClicked = false;

    public IrpGuiHolder(String guiType, UUID adminUuid, UUID targetUuid, String reason, String snapshotId, int page) {
        this.guiType = guiType;
        this.adminUuid = adminUuid;
        this.targetUuid = targetUuid;
        this.reason = reason;
        this.snapshotId = snapshotId;
        this.page = page;
    }

    public String getGuiType() {
        return guiType;
    }

    public UUID getAdminUuid() {
        return adminUuid;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public String getReason() {
        return reason;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public int getPage() {
        return page;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public boolean isRestoreClicked() {
        return restoreClicked;
    }

    public void setRestoreClicked(boolean restoreClicked) {
        this.restoreClicked = restoreClicked;
    }
}
