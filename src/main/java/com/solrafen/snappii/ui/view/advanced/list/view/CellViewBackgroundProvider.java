package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;

import com.solrafen.snappii.database.DatasourceItem;

/**
 * Background of a list cell, by its position and item.
 */
public interface CellViewBackgroundProvider {

    /**
     * A null drawable leaves the cell without a background of its own.
     */
    Drawable getBackground(int position, DatasourceItem item);
}
