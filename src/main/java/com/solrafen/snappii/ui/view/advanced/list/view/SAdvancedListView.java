/*
 * Standard vertical list screen. It adds a vertical sub-view that fills its parent, and turns off
 * inner scrolling when the control is a frame.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AdvancedListPresenter;

public class SAdvancedListView extends SBaseListView implements SView {

    private SVerticalListSubView subView;

    public SAdvancedListView(Context context) {
        super(context);
    }

    /**
     * Returns the SView interface, while SFormReportListView declares its own factory of the same
     * name returning the subclass.
     */
    public static SView createView(Context context, AdvancedControl advancedControl,
                        AdvancedListPresenter advancedListPresenter, ItemEditView itemEditView, DetailViewWrapper detailView) {
        SAdvancedListView sAdvancedListView = new SAdvancedListView(context);
        sAdvancedListView.init(advancedControl, advancedListPresenter, detailView);
        sAdvancedListView.setItemEditView(itemEditView);

        return sAdvancedListView;
    }

    @Override
    protected void inflateSubView(LayoutInflater itemInflater, ViewGroup layout) {
        subView = new SVerticalListSubView(getContext());
        LinearLayout.LayoutParams subViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Inner scrolling is enabled for every control type except FRAME.
        subView.setInnerScrollEnabled(getAdvancedControl().getControlType()!=ControlType.FRAME);
        layout.addView(subView, subViewLayoutParams);
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }
}
