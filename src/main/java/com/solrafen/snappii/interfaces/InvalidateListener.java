package com.solrafen.snappii.interfaces;

/**
 * Interface definition for a callback to be invoked when the data shown by the listener is no
 * longer valid.
 */
public interface InvalidateListener {
    /**
     * @param sender the object that caused the invalidation
     */
    void invalidated(Object sender);
}
