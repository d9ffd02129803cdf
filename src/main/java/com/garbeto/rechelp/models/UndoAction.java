/*
 * Wraps a described undo step with the time it was created; execute runs the step and reports the
 * outcome as a boolean instead of throwing.
 */
package com.garbeto.rechelp.models;

public class UndoAction {
    private final String description;
    private final Runnable undoRunnable;
    private final long timestamp;

    public UndoAction(String description, Runnable undoRunnable) {
        this.description = description;
        this.undoRunnable = undoRunnable;
        this.timestamp = System.currentTimeMillis();
    }

    public String getDescription() { return description; }
    public long getTimestamp() { return timestamp; }

    /** @return true ob das ausführen erfolgt ist */
    public boolean execute() {
        // Any Exception from the step yields false; errors that are not Exceptions still
        // propagate.
        try {
            undoRunnable.run();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
