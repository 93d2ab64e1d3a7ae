package com.solrafen.snappii.ui.view.styled;

import android.graphics.drawable.GradientDrawable;

/**
 * Background of themed buttons: a solid or gradient fill, optionally with rounded corners and a
 * border.
 */
public class SGradientDrawable extends GradientDrawable {

    public SGradientDrawable() {
        super();
    }

    public SGradientDrawable(GradientDrawable.Orientation orientation, int[] colors) {
        // A null orientation falls back to top-to-bottom, so callers may pass null for the
        // default.
        super(orientation != null ? orientation : Orientation.TOP_BOTTOM, colors);
    }
}
