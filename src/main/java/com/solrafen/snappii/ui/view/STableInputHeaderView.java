/*
 * Shows a centred "+ Add" label in the app's text size, colour and typeface over the shared input
 * background. Its drawable state can also carry the required marker. In the layout editor, init
 * stops after setting the gravity and skips the label text and styling.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.xfusion_media.oregon_athletics.R;

/**
 * Header row of a table input: tapping it adds a row. It is marked like an empty required field
 * while the table is required and has no rows.
 */
public class STableInputHeaderView extends TextView {

    private boolean required;

    public STableInputHeaderView(Context context) {
        super(context);
        init();
    }

    public STableInputHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public STableInputHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        if (isInEditMode()) {
            return;
        }
        setText("+ " + Utils.getLocalString("addButton", "Add"));
        Config config = SnappiiApplication.getConfig();
        // Styling is skipped while no config is loaded, but the background is still set.
        if (config != null) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScaleX()));
            setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
            setTypeface(StylingUtils.getAppTypeFace());
        }
        ViewUtils.setBackgroundDrawable(this, getResources().getDrawable(R.drawable.input_background));
    }

    /**
     * The marker shows only while the view is also enabled; the refresh makes a change visible at
     * once.
     */
    public void setRequired(boolean required) {
        this.required = required;
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so the required state can be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (required && isEnabled()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }
        return drawableState;
    }
}
