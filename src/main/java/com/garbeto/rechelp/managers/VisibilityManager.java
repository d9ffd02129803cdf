/*
 * Decides which online players each viewer can see, using a global hide-all flag plus two
 * per-target UUID sets, and applies that decision to the server's per-viewer visibility. Each
 * mutating call changes this shared state under the object's lock and then recomputes every
 * viewer/target pair through updateAllVisibility. hideAll, showPlayer and hidePlayer register an
 * inverse action with the undo manager; showAll, cleanup and handlePlayerQuit register none.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class VisibilityManager {

    private final RecHelp plugin;
    /**
     * While true, every other player is hidden from each viewer unless the viewer or the target is
     * in explicitlyShown.
     */
    private boolean globalHideAllActive;
    private final Set<UUID> explicitlyShown;
    private final Set<UUID> explicitlyHidden;

    public VisibilityManager(RecHelp plugin) {
        this.plugin = plugin;
        this.globalHideAllActive = false;
        this.explicitlyShown = new HashSet<>();
        this.explicitlyHidden = new HashSet<>();
    }

    public synchronized boolean isGlobalHideAllActive() {
        return globalHideAllActive;
    }

    /**
     * An explicitly hidden target wins over everything except the self check, so it stays hidden
     * even from viewers in explicitlyShown. Example under hide-all, with A in explicitlyShown and
     * B not: A sees B, B sees A, and a third player C sees A but not B.
     */
    public synchronized boolean isHidden(UUID viewerId, UUID targetId) {
        if (viewerId.equals(targetId)) return false; // Always see self

        if (explicitlyHidden.contains(targetId)) return true;

        if (globalHideAllActive) {
            return !explicitlyShown.contains(targetId) && !explicitlyShown.contains(viewerId);
        }

        return false;
    }

    /**
     * Reads the current state with canSee and calls hide or show only when it disagrees with
     * isHidden, so recomputing everything leaves unchanged pairs alone.
     */
    public void updateVisibility(Player viewer, Player target) {
        if (viewer.equals(target)) return;
        boolean shouldHide = isHidden(viewer.getUniqueId(), target.getUniqueId());
        boolean isHiddenNow = !viewer.canSee(target); // Using standard API to check actual state

        if (shouldHide && !isHiddenNow) {
            viewer.hidePlayer(plugin, target);
        } else if (!shouldHide && isHiddenNow) {
            viewer.showPlayer(plugin, target);
        }
    }

    /**
     * Covers every ordered pair, n×n calls for n online players; self pairs return early in
     * updateVisibility.
     */
    public void updateAllVisibility() {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            for (Player target : Bukkit.getOnlinePlayers()) {
                updateVisibility(viewer, target);
            }
        }
    }

    /**
     * Clearing both sets drops any earlier per-player exceptions; the recorded undo runs showAll,
     * which does not bring them back.
     */
    public synchronized void hideAll() {
        globalHideAllActive = true;
        explicitlyShown.clear();
        explicitlyHidden.clear();
        updateAllVisibility();
        plugin.getUndoManager().recordAction("Hide All Players", () -> {
            showAll();
        });
    }

    public synchronized void showAll() {
        globalHideAllActive = false;
        explicitlyShown.clear();
        explicitlyHidden.clear();
        updateAllVisibility();
    }

    public synchronized void showPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        // Moving the UUID out of one set and into the other keeps the two sets disjoint.
        explicitlyHidden.remove(uuid);
        explicitlyShown.add(uuid);
        updateAllVisibility();
        plugin.getUndoManager().recordAction("Show Player " + player.getName(), () -> {
            hidePlayer(player);
        });
    }

    public synchronized void hidePlayer(Player player) {
        UUID uuid = player.getUniqueId();
        explicitlyShown.remove(uuid);
        explicitlyHidden.add(uuid);
        updateAllVisibility();
        plugin.getUndoManager().recordAction("Hide Player " + player.getName(), () -> {
            showPlayer(player);
        });
    }

    /**
     * Shows each pair directly rather than through updateVisibility, and swallows exceptions per
     * pair so one failure does not stop the loop.
     */
    public synchronized void cleanup() {
        // Reset all visibility
        globalHideAllActive = false;
        explicitlyShown.clear();
        explicitlyHidden.clear();
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            for (Player target : Bukkit.getOnlinePlayers()) {
                if (!viewer.equals(target)) {
                    try {
                        viewer.showPlayer(plugin, target);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Only forgets the UUID and recomputes nothing; under hide-all, a player who returns is hidden
     * again until shown anew.
     */
    public synchronized void handlePlayerQuit(UUID uuid) {
        explicitlyShown.remove(uuid);
        explicitlyHidden.remove(uuid);
    }
}
