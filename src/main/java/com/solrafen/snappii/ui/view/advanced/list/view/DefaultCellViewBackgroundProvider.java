/*
 * Alternates two theme colours by row position and ignores the item; the two drawables are created
 * once and shared by every cell.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.database.DatasourceItem;

public class DefaultCellViewBackgroundProvider implements CellViewBackgroundProvider {

    private final ColorDrawable firstGradientDrawable;

    private final ColorDrawable secondGradientDrawable;

    public DefaultCellViewBackgroundProvider(AppTheme appTheme) {
        firstGradientDrawable = new ColorDrawable(appTheme.getListBackgroundColor());
        secondGradientDrawable = new ColorDrawable(appTheme.getListAltBackgroundColor());
    }

    @Override
    public Drawable getBackground(int position, DatasourceItem item) {
        // Even positions get the list colour and odd ones the alternate: 0 and 2 use the first, 3
        // uses the second, and -1 gives -1 % 2 = -1, so it also uses the second.
        return (position % 2) == 0 ? firstGradientDrawable : secondGradientDrawable;
    }
}
