/*
 * Grid sub-view with a fixed column count. It never expands, adds no height to its parent, and can
 * let ViewUtils process touches for inner scrolling.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;

import com.solrafen.snappii.utils.ViewUtils;

/**
 * Recyclerview based gridview
 */
class SGalleryGridSubView extends SAdvancedListSubViewBase {
    
    private int columnsCount;
    private boolean scrollEnabled;

    public SGalleryGridSubView(Context context, int columnsCount) {
        super(context);
        this.columnsCount = columnsCount;
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        // The column count is fixed at construction; GridLayoutManager subclasses
        // LinearLayoutManager, so the base position queries still work.
        return new GridLayoutManager(getContext(), columnsCount);
    }
    
    @Override
    public boolean canExpand() {
        return false;
    }
    
    @Override
    public int measureHeight() {
        // Overrides the base empty-view measurement, so an empty grid adds no height.
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            // Touches go through ViewUtils only when enabled, then normal interception still
            // decides the result.
            ViewUtils.processInnerScroll(this, ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setInnerScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }
}
