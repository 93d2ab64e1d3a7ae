package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Page scroll view of a form that can be locked, e.g. while a map on the page is shown full
 * screen. While locked, touches neither scroll it nor are taken from its children.
 */
public class LockableScrollView extends ScrollView {

    private boolean scrollable = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does not move the scroll position, only whether touches scroll it.
     */
    public void setScrollingEnabled(boolean enabled) {
        scrollable = enabled;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Refusing ACTION_DOWN keeps the rest of that gesture from being sent here.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !scrollable) {
            return false;
        }
        return scrollable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked it never intercepts, so children keep every touch. Unlocking takes effect
        // from the next event.
        return scrollable && super.onInterceptTouchEvent(ev);
    }
}
