package com.solrafen.snappii.ui.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Subclass of TouchDelegate that keeps forwarding touch events to the delegate
 * view once the touch started inside its bounds.
 */
public class SnappiiTouchDelegate extends TouchDelegate {

    /**
     * Bounds in local coordinates of the containing view that should be mapped
     * to the delegate view. This rect is used for initial hit testing.
     */
    private final Rect mBounds;
    
    /**
     * mBounds inflated to include the touch slop.
     */
    private final Rect mSlopBounds;
    
    /**
     * The delegate view that will be receiving all touch events sent inside
     * mBounds.
     */
    private final View mDelegateView;
    
    /**
     * True if the most recently observed hit test returned true.
     */
    private boolean mDelegateTargeted;
    
    /**
     * Constructor.
     * @param bounds Bounds in local coordinates of the containing view that should be
     *   mapped to the delegate view.
     * @param delegateView The view that will be targeted by the delegated touch events.
     */
    public SnappiiTouchDelegate(Rect bounds, View delegateView) {
        super(bounds, delegateView);
        mBounds = bounds;
        // Lets a drag that began inside the bounds stray by up to one touch slop.
        final int mSlop = ViewConfiguration.get(delegateView.getContext()).getScaledTouchSlop();
        mSlopBounds = new Rect(bounds);
        mSlopBounds.inset(-mSlop, -mSlop);
        mDelegateView = delegateView;
    }

    public boolean onTouchEvent(final MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean sendToDelegate = false;
        boolean handled = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a down inside the strict bounds starts delegation; later moves, ups and
                // cancels follow that choice.
                mDelegateTargeted = mBounds.contains(x, y);
                sendToDelegate = mDelegateTargeted;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                sendToDelegate = mDelegateTargeted;
                if (sendToDelegate) {
                    Rect slopBounds = mSlopBounds;
                    // Moving outside the slop area does not stop forwarding, so the delegate keeps
                    // the whole gesture.
                    if (!slopBounds.contains(x, y)) {
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                sendToDelegate = mDelegateTargeted;
                mDelegateTargeted = false;
                break;
        }
        if (sendToDelegate) {
            final View delegateView = mDelegateView;

            // Offset event coordinates to be in the delegate view's coordinate system.
            event.setLocation(x - delegateView.getLeft(), y - delegateView.getTop());
            handled = delegateView.dispatchTouchEvent(event);
        }
        return handled;
    }
}
