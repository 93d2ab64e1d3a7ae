package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;

import com.solrafen.snappii.database.DatasourceItem;

/**
 * Cells without a background of their own, as in galleries, where the backdrop shows through.
 */
public class CellViewNoBackgroundProvider implements CellViewBackgroundProvider {

    @Override
    public Drawable getBackground(int position, DatasourceItem item) {
        // Null for every cell, whatever its position or item, so nothing is drawn behind it.
        return null;
    }
}
