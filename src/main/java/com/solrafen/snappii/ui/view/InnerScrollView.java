package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.solrafen.snappii.utils.ViewUtils;

/**
 * Page scroll view of a form shown framed inside another form. It takes the scroll gesture from
 * the outer form's scroll view while it can still scroll itself.
 */
public class InnerScrollView extends ScrollView {

    public InnerScrollView(Context context) {
        super(context);
    }

    public InnerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InnerScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs on every event before the ScrollView decides, and the ScrollView's answer is
        // returned unchanged.
        ViewUtils.processInnerScroll(this, ev);
        return super.onInterceptTouchEvent(ev);
    }
}
