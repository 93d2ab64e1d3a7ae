package com.solrafen.snappii.ui.view.draganddrop;

/**
 * Told when a row was dragged off the side of the list to remove it. Lists that cannot remove rows
 * leave it empty.
 */
public interface RemoveListener {

    /**
     * which is the adapter position of the row where the drag began.
     */
    default void onRemove(int which) {
    }
}
