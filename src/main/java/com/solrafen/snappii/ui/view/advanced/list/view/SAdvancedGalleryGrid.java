/*
 * Builds a gallery list by giving SBaseListView a grid sub view. createView runs init with the
 * control, presenter and detail wrapper, then sets the item edit view. The inflateSubView and
 * getSubView overrides create the grid and hand it back. The column count is worked out once, when
 * the sub view is inflated, from the control's column count or from the screen width.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrafen.snappii.config.controls.AdvancedGalleryControl;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AdvancedListPresenter;

/**
 * Gallery of cells in a grid of the control's column count; without a column count, as many
 * cells of the configured width as fit the screen.
 */
public class SAdvancedGalleryGrid extends SBaseListView {

    private SGalleryGridSubView subView;

    public SAdvancedGalleryGrid(Context context) {
        super(context);
    }

    public static SAdvancedGalleryGrid createView(Context context, AdvancedGalleryControl advancedControl,
                                                  AdvancedListPresenter advancedListPresenter,
                                                  ItemEditView itemEditView,
                                                  DetailViewWrapper detailView) {
        SAdvancedGalleryGrid view = new SAdvancedGalleryGrid(context);
        view.init(advancedControl, advancedListPresenter, detailView);
        view.setItemEditView(itemEditView);
        return view;
    }

    @Override
    protected void inflateSubView(LayoutInflater itemInflater, ViewGroup layout) {
        AdvancedGalleryControl galleryControl = (AdvancedGalleryControl) getAdvancedControl();
        int columns = galleryControl.getColumnsCount();
        // A zero or negative column count means the columns are fitted by width. For example, a
        // 1080-pixel screen and 300-pixel cells give 1080 / 300 = 3 columns. Without a cell width
        // there is a single column.
        if (columns <= 0) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int cellWidth = galleryControl.getCellViewWidth();
            columns = cellWidth > 0 ? screenWidth / cellWidth : 1;
        }
        // Math.max keeps at least one column when a cell is wider than the screen; for example,
        // 2000-pixel cells on a 1080-pixel screen give 0, which becomes 1.
        subView = new SGalleryGridSubView(getContext(), Math.max(1, columns));
        LinearLayout.LayoutParams subViewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.addView(subView, subViewLayoutParams);
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }
}
