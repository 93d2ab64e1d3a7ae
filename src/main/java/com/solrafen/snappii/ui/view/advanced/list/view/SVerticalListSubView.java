/*
 * Vertical list sub view that measures itself to the full height of its content and adds the base
 * measured height. When inner scrolling is enabled, touches go through
 * ViewUtils.processInnerScroll before normal interception. When it is disabled, the view never
 * intercepts touches from its children.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.snappii.utils.ViewUtils;

class SVerticalListSubView extends SAdvancedListSubViewBase {

    private boolean scrollEnabled;

    @Override
    public LinearLayoutManager createLayoutManager() {
        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return linearLayoutManager;
    }

    public SVerticalListSubView(Context context) {
        super(context);
    }

    @Override
    public boolean canExpand() {
        return true;
    }

    @Override
    public int measureHeight() {
        return measureList() + super.measureHeight();
    }

    public int measureList() {
        // The width is capped at AT_MOST 0. The height spec 0 equals UNSPECIFIED with size 0, so
        // the content alone decides the height.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST);
        measure(spec, 0);
        // Pins the layout height to the measured value, which needs layout params to be set
        // already.
        getLayoutParams().height = getMeasuredHeight();
        return getMeasuredHeight();

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            ViewUtils.processInnerScroll(this, ev);
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public void setInnerScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }
}
