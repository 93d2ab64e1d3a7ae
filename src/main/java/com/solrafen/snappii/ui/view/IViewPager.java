/*
 * Pager contract: gets and sets the current page, sets the adapter and change listener, and
 * returns the view at a page index.
 */
package com.solrafen.snappii.ui.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

public interface IViewPager {
    int getCurrentPage();

    void setCurrentPage(int page);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void setAdapter(PagerAdapter adapter);

    View getPageView(int index);
}
