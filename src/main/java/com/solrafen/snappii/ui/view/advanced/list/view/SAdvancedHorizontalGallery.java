/*
 * Gallery screen that lays its items out as a single horizontally scrolling row. The base view
 * builds the screen and calls inflateSubView, which adds a full-width row whose height is the
 * configured cell height; getSubView hands that row back to the base. Unlike the split-screen
 * variant, no detail pane is attached here.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrafen.snappii.config.controls.AdvancedGalleryControl;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AdvancedListPresenter;

public class SAdvancedHorizontalGallery extends SBaseListView {

    private SGalleryHorizontalSubView subView;

    public SAdvancedHorizontalGallery(Context context) {
        super(context);
    }

    /**
     * The control is passed to init before the edit view is set, matching the other list screens'
     * factories.
     */
    public static SAdvancedHorizontalGallery createView(Context context, AdvancedGalleryControl advancedControl,
                                                        AdvancedListPresenter advancedListPresenter,
                                                        ItemEditView itemEditView,
                                                        DetailViewWrapper detailView) {
        SAdvancedHorizontalGallery sAdvancedHorizontalGallery = new SAdvancedHorizontalGallery(context);
        sAdvancedHorizontalGallery.init(advancedControl, advancedListPresenter, detailView);
        sAdvancedHorizontalGallery.setItemEditView(itemEditView);

        return sAdvancedHorizontalGallery;
    }

    @Override
    protected void inflateSubView(LayoutInflater itemInflater, ViewGroup layout) {
        subView = new SGalleryHorizontalSubView(getContext());
        // The cast expects the gallery control stored by init; the cell height it supplies becomes
        // the row's fixed height.
        AdvancedGalleryControl galleryControl = (AdvancedGalleryControl) getAdvancedControl();
        LinearLayout.LayoutParams subViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, galleryControl.getCellViewHeight());
        layout.addView(subView, subViewLayoutParams);
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }
}
