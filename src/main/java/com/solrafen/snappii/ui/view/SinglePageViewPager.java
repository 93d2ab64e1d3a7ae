/*
 * Implements IViewPager with a single page, with no paging between pages. The current page is
 * always 0. Setting an adapter puts item 0 into the container at once and reports page 0 as
 * selected.
 */
package com.solrafen.snappii.ui.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class SinglePageViewPager implements IViewPager {
	
	ViewPager.OnPageChangeListener onPageChangeListener;
	private ViewGroup pageView;
	private PagerAdapter pagerAdapter;
	private final ViewGroup container;
	
	public SinglePageViewPager(ViewGroup container) {
		this.container = container;
	}
	
	@Override
	public int getCurrentPage() {
		return 0;
	}

	@Override
	public void setCurrentPage(int position) {
		
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		pagerAdapter = adapter;
		
		if (pagerAdapter != null) {
			pageView = (ViewGroup) pagerAdapter.instantiateItem(container, 0);
			// The listener hears page 0 only if it was set before the adapter.
			if (onPageChangeListener != null) {
				onPageChangeListener.onPageSelected(0);
			}
		} else {
			pageView = null;
		}
	}

	@Override
	public View getPageView(int position) {
		// Finds the page by a tag equal to the boxed position, so the adapter must tag its view
		// that way.
		return container.findViewWithTag(position);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.onPageChangeListener = listener;
	}
	
	
}
