/*
 * Gallery screen that shows a horizontal strip of cells above a detail pane for the item centred
 * in the strip. The strip reports the centred position through itemSelected, which forwards it to
 * the presenter as a click, so the presenter decides what the detail pane shows. The detail pane
 * also owns the saved state and receives activity results, and it is hidden once the list becomes
 * empty.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedGalleryControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AdvancedListPresenter;

import java.io.Serializable;
import java.util.Collections;

public final class SAdvancedGallerySplitScreen extends SBaseListView implements SGallerySplitScreenSubView.SelectItemListener {

    private SGallerySplitScreenSubView subView;

    public SAdvancedGallerySplitScreen(Context context) {
        super(context);
    }

    /**
     * init must run before setItemEditView, since init wires the control, presenter and detail
     * view that the base view relies on.
     */
    public static SAdvancedGallerySplitScreen createView(Context context, AdvancedControl advancedControl,
                                                         AdvancedListPresenter advancedListPresenter,
                                                         ItemEditView itemEditView,
                                                         DetailViewWrapper detailView) {
        SAdvancedGallerySplitScreen sAdvancedGalleryView = new SAdvancedGallerySplitScreen(context);
        sAdvancedGalleryView.init(advancedControl, advancedListPresenter, detailView);
        sAdvancedGalleryView.setItemEditView(itemEditView);

        return sAdvancedGalleryView;
    }

    @Override
    protected void inflateSubView(LayoutInflater itemInflater, ViewGroup layout) {
        // The cast assumes the control given to createView is a gallery control; another
        // AdvancedControl type fails here with ClassCastException.
        AdvancedGalleryControl advancedGalleryControl = (AdvancedGalleryControl) getAdvancedControl();

        // setItemWidth is called right after construction because the strip's init rejects a
        // missing width.
        subView = new SGallerySplitScreenSubView(getContext(), advancedGalleryControl.isShowDetailOnScroll(), this);
        subView.setItemWidth(advancedGalleryControl.getCellViewWidth());
        // The strip fills the width and uses the configured cell height; the detail pane is
        // attached after it in the same layout.
        LinearLayout.LayoutParams subViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, advancedGalleryControl.getCellViewHeight());
        layout.addView(subView, subViewLayoutParams);

        getDetailView().attach(layout);
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // The detail pane sees the result first, wrapped in a one-element list, before base
        // handling runs.
        getDetailView().setActivityResults(Collections.singletonList(bundle));
        return super.onActivityResult(bundle);
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }

    @Override
    public void onItemRemoved(int position, DatasourceItem item) {
        // When the adapter reports no items, nothing is left to show, so both the pane and its
        // loading indicator are hidden before the base handles the removal.
        if (getAdapter().getItemCount() <= 0) {
            getDetailView().hideView();
            getDetailView().hideLoading();
        }
        super.onItemRemoved(position, item);
    }

    @Override
    public Serializable getState() {
        return getDetailView().getState();
    }

    @Override
    public void loadState(Serializable s) {
        getDetailView().loadState(s);
    }

    @Override
    public void itemSelected(int item) {
        int count = getAdapter().getItemCount();
        // Positions at or past the adapter's count are logged and dropped; for example, item 3
        // with count 3 is logged as "3 of 3".
        if (item < count) {
            getPresenter().onItemClick(item);
        } else {
            Log.e(TAG, String.format("Scroll error. Request to scroll %d of %d element", item, count));
        }
    }
}
