package com.solrafen.snappii.interfaces;

/**
 * Implemented by views that can reload their content.
 */
public interface Refreshable {
    /**
     * Reloads the view's content from its source.
     */
    void refresh();
}
