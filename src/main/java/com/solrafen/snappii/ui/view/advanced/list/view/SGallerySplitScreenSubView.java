/*
 * Horizontal gallery strip that keeps items centred and reports the one under the horizontal
 * centre. Its layout manager pads both ends by half the free width so the first and last items can
 * reach the centre. It calls notifyInvalidated when items are removed or updated. After a scroll,
 * when enabled, or after invalidation, toCenterElements finds the child straddling the centre and
 * forwards its adapter position to the listener after a 50 ms debounce.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class SGallerySplitScreenSubView extends SGalleryHorizontalSubView implements InvalidateItemsListener {

    private Handler handler;
    /**
     * -1 means unset; init rejects it because the layout manager's padding is computed from this
     * width.
     */
    private int itemWidth = -1;

    /**
     * When false, scrolling alone selects nothing; only item removals and updates trigger
     * centring.
     */
    private boolean fireShowOnScroll = false;

    private SelectItemListener selectItemListener;

    public SGallerySplitScreenSubView(Context context, boolean fireShowOnScroll, SelectItemListener selectItemListener) {
        super(context);
        this.selectItemListener = selectItemListener;
        this.fireShowOnScroll = fireShowOnScroll;
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        return new LayoutManager(getContext(), itemWidth, this);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Selection is scheduled before the base passes positions to the scroll listener.
        if (fireShowOnScroll) {
            toCenterElements();
        }
        super.onScrolled(recyclerView, dx, dy);
    }

    @Override
    public void init() {
        // setItemWidth must precede init, since createLayoutManager reads the width.
        if (itemWidth < 0) {
            throw new IllegalStateException("Item width is not specified.");
        }
        super.init();
    }

    @Override
    public void notifyInvalidated() {
        // Posted so the search runs after the layout that applies the change, when children are at
        // their new positions.
        post(new Runnable() {
            @Override
            public void run() {
                toCenterElements();
            }
        });
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    private void toCenterElements() {
        // For example, a width of 1080 puts the centre at 540.
        float centerOfAxisX = getWidth() / 2.f;

        int count = getVisibleItemCount();
        for (int i = 0; i <= count; i++) {
            View v = getChildAt(i);
            if (v != null && isVisibleItem(v)) {
                float left = v.getLeft();
                float right = v.getRight();
                // Strict comparisons mean a child whose edge lies exactly on the centre is not
                // picked; with centre 540, a child spanning 340 to 740 is picked.
                if (left < centerOfAxisX && right > centerOfAxisX) {
                    int position = getChildAdapterPosition(v);
                    itemSelected(position);
                    break;
                }
            }
        }
    }

    public boolean isVisibleItem(View v) {
        // -1 is RecyclerView.NO_POSITION; children with no layout position are skipped.
        return ((LayoutParams) v.getLayoutParams()).getViewLayoutPosition() != -1;
    }

    private void itemSelected(final int item) {
        if (handler != null) {
            // Removing every pending callback means only the last selection within 50 ms is
            // delivered; for example, quick scroll steps picking 2, 3 and 3 deliver 3 once.
            handler.removeCallbacksAndMessages(null);
        }
        // new Handler() binds to the calling thread's looper, so the listener runs on that thread.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectItemListener != null) {
                    selectItemListener.itemSelected(item);
                }
            }
        }, 50);
    }

    private static final class LayoutManager extends LinearLayoutManager {
        private int itemWidth;
        private InvalidateItemsListener listener;

        public LayoutManager(Context context, int itemWidth, InvalidateItemsListener listener) {
            super(context, LinearLayoutManager.HORIZONTAL, false);
            this.itemWidth = itemWidth;
            this.listener = listener;
        }

        @Override
        public int getPaddingLeft() {
            // Centres an item inside the padding; a width of 1080 and an item width of 400 give
            // round(540 - 200) = 340 on each side.
            return (int) Math.round((this.getWidth()) / 2.0 - itemWidth / 2.0);
        }

        @Override
        public int getPaddingRight() {
            return getPaddingLeft();
        }

        @Override
        public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsRemoved(recyclerView, positionStart, itemCount);
            // Each removal or update batch triggers a fresh centre search.
            listener.notifyInvalidated();
        }

        @Override
        public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsUpdated(recyclerView, positionStart, itemCount);
            listener.notifyInvalidated();
        }
    }

    public interface SelectItemListener {
        void itemSelected(int position);
    }
}
