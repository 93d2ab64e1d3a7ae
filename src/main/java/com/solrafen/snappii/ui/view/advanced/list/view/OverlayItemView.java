/*
 * List cell container that adds a custom highlight drawable state and can move its checkbox to
 * either side. Setting the highlight flag triggers a drawable-state refresh, and the overridden
 * state builder then merges the extra state in for selectors to react to.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.xfusion_media.oregon_athletics.R;

public class OverlayItemView extends RelativeLayout {

    /**
     * Single-entry state set merged into the drawable state while highlighted.
     */
    private static final int[] STATE_HIGHLIGHT = {R.attr.state_highlight};

    private boolean isHighlight = false;
    private View checkbox;

    public OverlayItemView(Context context) {
        this(context, null);
    }

    public OverlayItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates writes into spare room in the
        // array and would fail without it.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isHighlight) {
            mergeDrawableStates(drawableState, STATE_HIGHLIGHT);
        }
        return drawableState;
    }

    public void setHighlight(boolean highlight) {
        isHighlight = highlight;
        // Without the refresh, backgrounds keep the old state until something else changes state.
        refreshDrawableState();
    }

    /**
     * Position 1 puts the checkbox on the right or end side; any other value, such as 0 or 2, puts
     * it on the left or start side.
     */
    public void setCheckboxPosition(int checkboxPosition) {
        if (checkbox == null) {
            // The lookup result is cached; if the child is absent the call silently does nothing.
            checkbox = findViewById(android.support.design.R.id.checkbox);
        }
        if (checkbox != null) {
            ViewGroup.LayoutParams lp = checkbox.getLayoutParams();
            if (lp != null && lp instanceof RelativeLayout.LayoutParams) {
                boolean isRight = checkboxPosition == 1;
                ((LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                ((LayoutParams) lp).addRule(isRight ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
                // Only on SDK levels above 17 are the relative start and end rules reset and
                // reapplied the same way.
                if (Build.VERSION.SDK_INT > 17) {
                    ((LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_START, 0);
                    ((LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                    ((LayoutParams) lp).addRule(isRight ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START);
                }
                checkbox.setLayoutParams(lp);
            }
        }
    }

}
