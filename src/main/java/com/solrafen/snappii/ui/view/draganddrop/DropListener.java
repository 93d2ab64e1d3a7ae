package com.solrafen.snappii.ui.view.draganddrop;

/**
 * Told where a dragged row was dropped, by list positions.
 */
public interface DropListener {

    /**
     * from and to are adapter positions. This view never calls this with from equal to to.
     */
    void onDrop(int from, int to);
}
