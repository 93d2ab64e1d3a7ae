package com.solrafen.snappii.ui.view.draganddrop;

import android.view.View;
import android.widget.ListView;

/**
 * Follows a row drag: when it starts (the row being dragged), as it moves, and when it ends.
 */
public interface DragListener {

    void onStartDrag(View itemView);

    /**
     * x and y are in the list's own coordinates, as the touch reported them.
     */
    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);
}
