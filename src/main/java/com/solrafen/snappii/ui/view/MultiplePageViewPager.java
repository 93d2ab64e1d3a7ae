/*
 * Wraps the support-library ViewPager behind the IViewPager interface, mapping its page calls to
 * ViewPager's current-item calls and tag lookup.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MultiplePageViewPager extends ViewPager implements IViewPager {
    public MultiplePageViewPager(Context context) {
        super(context);
    }

    public MultiplePageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getCurrentPage() {
        return getCurrentItem();
    }

    @Override
    public void setCurrentPage(int pageNumber) {
        setCurrentItem(pageNumber);
    }

    @Override
    public View getPageView(int pageNumber) {
        // Finds a page only if its view was tagged with an Integer equal to pageNumber; otherwise
        // this returns null.
        return findViewWithTag(pageNumber);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
    }
}
