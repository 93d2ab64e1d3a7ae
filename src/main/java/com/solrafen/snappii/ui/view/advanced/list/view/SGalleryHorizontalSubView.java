/*
 * Horizontal single-row sub-view that never expands and adds no height when empty. It stores the
 * inner-scroll flag.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

class SGalleryHorizontalSubView extends SAdvancedListSubViewBase {

    private boolean scrollEnabled;

    public SGalleryHorizontalSubView(Context context) {
        super(context);
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        // Not reversed, so position 0 sits at the left edge.
        return new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public boolean canExpand() {
        return false;
    }

    @Override
    public int measureHeight() {
        return 0;
    }

    @Override
    public void setInnerScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }
}
