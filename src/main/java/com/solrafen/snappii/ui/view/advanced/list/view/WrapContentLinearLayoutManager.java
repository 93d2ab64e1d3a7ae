package com.solrafen.snappii.ui.view.advanced.list.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * Linear layout manager of a list that grows to show all its rows instead of scrolling inside
 * itself. A layout pass that finds the adapter changed under it (rows removed while a load ends)
 * is dropped instead of crashing; the next pass lays out the current rows.
 */
class WrapContentLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = WrapContentLinearLayoutManager.class.getSimpleName();

    private final RecyclerView view;

    public WrapContentLinearLayoutManager(RecyclerView view, int orientation, boolean reverseLayout) {
        super(view.getContext(), orientation, reverseLayout);
        this.view = view;
        // Lets the list measure itself to its rows' total size, so it wraps its content instead of
        // scrolling.
        setAutoMeasureEnabled(true);
    }

    /**
     * The over-scroll glow of the list this manager lays out.
     */
    public void setOverScrollMode(int overScrollMode) {
        view.setOverScrollMode(overScrollMode);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Inconsistent adapter during layout", e);
        }
    }

    /**
     * Off, so that change animations run no extra pre-layout pass over positions that may already
     * be gone.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
