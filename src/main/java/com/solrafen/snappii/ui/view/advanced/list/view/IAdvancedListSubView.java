/*
 * Declares the contract between a list screen and the scrolling list embedded in it. It covers
 * adapter access, positioning by item and pixel offset, empty-view handling, measuring the empty
 * case, and scroll notifications.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

interface IAdvancedListSubView {

    void setClickable(boolean b);

    boolean canExpand();

    RecyclerView.Adapter getCellViewAdapter();

    void setCellViewAdapter(RecyclerView.Adapter cellAdapter);

    void scrollToPosition(int position, int offset);

    int getFirstVisiblePosition();

    void hideEmptyView();

    void setEmptyView(View emptyView);

    int measureHeight();

    void init();

    void setScrollChangedListener(ScrollChangedListener scrollListener);

    void setInnerScrollEnabled(boolean enabled);

    interface ScrollChangedListener {
        /**
         * Receives the first visible adapter position, that item's top offset in pixels, and the
         * last visible position after each scroll.
         */
        void scrollChanged(int firstVisiblePosition, int firstVisibleItemOffset, int lastVisiblePosition);
    }
}
