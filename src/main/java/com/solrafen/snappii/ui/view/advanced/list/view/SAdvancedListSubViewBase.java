/*
 * Shared RecyclerView behaviour for list sub-views; each subclass only picks a layout manager and
 * its expand and measuring rules. init creates that manager and installs a scroll listener that
 * forwards first and last visible positions and the first item's offset to the registered
 * listener. Position queries and scrollToPosition use the manager, so init must run before them.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class for all subviews of AdvancedList control
 */
public abstract class SAdvancedListSubViewBase extends RecyclerViewEx implements IAdvancedListSubView {
    /**
     * Created by init; null until then, so position queries before init fail.
     */
    private LinearLayoutManager manager;
    private ScrollChangedListener scrollChangedListener;

    public SAdvancedListSubViewBase(Context context) {
        super(context);
    }

    public abstract LinearLayoutManager createLayoutManager();

    @Override
    public void setScrollChangedListener(ScrollChangedListener scrollChangedListener) {
        this.scrollChangedListener = scrollChangedListener;
    }

    @Override
    public RecyclerView.Adapter getCellViewAdapter() {
        return getAdapter();
    }

    @Override
    public void setCellViewAdapter(RecyclerView.Adapter adapter) {
        this.setAdapter(adapter);
    }

    @Override
    public void scrollToPosition(final int position, final int offset) {
        // Posted so the scroll runs after any pending layout; scrolling before the adapter's items
        // are laid out could be ignored.
        post(new Runnable() {
            @Override
            public void run() {
                manager.scrollToPositionWithOffset(position, offset);
            }
        });
    }

    /**
     * Negative when the first child is partly scrolled past the padding; for example, top 20 with
     * padding 30 gives -10. It is 0 when there are no children.
     */
    public int getFirstVisibleItemOffset() {
        View v = getChildAt(0);
        return v != null ? v.getTop() - getPaddingTop() : 0;
    }

    @Override
    public int getFirstVisiblePosition() {
        return manager.findFirstVisibleItemPosition();
    }

    public int getVisibleItemCount() {
        // Counts attached children, which can include partly visible ones, not only fully visible
        // items.
        return manager.getChildCount();
    }

    public int getLastVisiblePosition() {
        return manager.findLastVisibleItemPosition();
    }

    @Override
    public void setEmptyView(View emptyView) {
        super.setEmptyView(emptyView);
    }

    @Override
    public void hideEmptyView() {
        if (getEmptyView() != null) {
            getEmptyView().setVisibility(View.GONE);
        }
    }

    @Override
    public void init() {
        manager = createLayoutManager();
        // The layout manager must be set before any scrolling happens.
        setLayoutManager(manager);
        setFocusable(false);
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                SAdvancedListSubViewBase.this.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Scrolls before a listener is registered are not reported.
        if (scrollChangedListener!=null) {
            scrollChangedListener.scrollChanged(getFirstVisiblePosition(),
                    getFirstVisibleItemOffset(),
                    getLastVisiblePosition());
        }
    }

    @Override
    public void stopScroll() {
        super.stopScroll();
    }

    @Override
    public int measureHeight() {
        // Adds height only for an empty list, when the empty view is shown; a list with items
        // contributes 0 here. The adapter must be set beforehand.
        return (getAdapter().getItemCount() == 0) ? measureEmptyView() : 0;
    }

    private int measureEmptyView() {
        int emptyViewHeight;
        View emptyView = getEmptyView();
        if (emptyView == null) {
            emptyViewHeight = 0;
        } else {
            emptyViewHeight = emptyView.getMeasuredHeight();
            // A measured height of 0 means the empty view has not been laid out yet, so it is
            // measured here from its layout params, which must be non-null.
            if (emptyViewHeight == 0) {
                ViewGroup.LayoutParams lp = emptyView.getLayoutParams();
                // A fixed height is measured exactly, e.g. 120 px gives 120. MATCH_PARENT or
                // WRAP_CONTENT are negative and measure unconstrained.
                int heightSpec = lp.height >= 0
                        ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                // A fixed width is only an upper bound, so wrapped text can still shape the
                // height.
                int widthSpec = lp.width >= 0
                        ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.AT_MOST)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                emptyView.measure(widthSpec, heightSpec);
                emptyViewHeight = emptyView.getMeasuredHeight();
            }
        }
        return emptyViewHeight;
    }

}
