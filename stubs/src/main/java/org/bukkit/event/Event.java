package org.bukkit.event;

/**
 * Stand-in for the Paper API's Event, with the cancelled flag of its Cancellable events.
 */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
