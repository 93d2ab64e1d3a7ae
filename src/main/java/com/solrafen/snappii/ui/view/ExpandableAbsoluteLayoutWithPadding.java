package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.solrafen.snappii.utils.Utils;

/**
 * Form page layout with room below the last control, so that it does not end flush with the
 * screen edge and stays reachable above the keyboard when the page is scrolled to its end.
 */
public class ExpandableAbsoluteLayoutWithPadding extends ExpandableAbsoluteLayout {

    private static final int BOTTOM_PADDING_DP = 20;

    public ExpandableAbsoluteLayoutWithPadding(Context context) {
        super(context);
        init(context);
    }

    public ExpandableAbsoluteLayoutWithPadding(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExpandableAbsoluteLayoutWithPadding(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Runs after the super constructor has applied any XML padding, so left, top and right
        // keep their values and only the bottom becomes 20 dp in pixels.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                Utils.getPixelsFromDp(context, BOTTOM_PADDING_DP));
    }
}
