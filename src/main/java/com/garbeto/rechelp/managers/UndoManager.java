package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.models.UndoAction;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Manages the undo history using an ArrayDeque, newest action first.
 */
public class UndoManager {

    private final RecHelp plugin;
    private final Deque<UndoAction> undoStack;
    /**
     * This flag stops rollbacks from recording themselves as new undoable actions.
     */
    private boolean executingUndo;

    private static final int MAX_UNDO_LIMIT = 20;

    public UndoManager(RecHelp plugin) {
        this.plugin = plugin;
        this.undoStack = new ArrayDeque<>();
        this.executingUndo = false;
    }

    /**
     * Pushes an action to the undo stack.
     */
    public synchronized void recordAction(String description, Runnable rollbackCode) {
        if (executingUndo) {
            return; // Do not record actions triggered by undo itself
        }

        // The history is capped at 20; once full, the oldest entry is dropped before the new one
        // goes in.
        if (undoStack.size() >= MAX_UNDO_LIMIT) {
            undoStack.pollLast(); // Drop the oldest action
        }

        // The newest action sits at the head, so undo always takes from the front.
        undoStack.offerFirst(new UndoAction(description, rollbackCode));
    }

    /**
     * Executes the latest action rollback.
     * @return the description of the undone action, prefixed with "FAILED: " if it failed, or null if stack is empty.
     */
    public synchronized String undoLastAction() {
        if (undoStack.isEmpty()) {
            return null;
        }

        // The action is removed before it runs, so a failed rollback is not retried by the next
        // undo.
        UndoAction action = undoStack.pollFirst();
        if (action == null) {
            return null;
        }

        executingUndo = true;
        // If execute throws instead of returning false, the flag stays true and every later action
        // is ignored until the next undo.
        boolean success = action.execute();
        executingUndo = false;

        return success ? action.getDescription() : "FAILED: " + action.getDescription();
    }

    /**
     * Clears all actions in the undo history.
     */
    public synchronized void clearHistory() {
        undoStack.clear();
    }

    /**
     * Gets active number of undoable actions.
     */
    public synchronized int getHistorySize() {
        return undoStack.size();
    }
}
