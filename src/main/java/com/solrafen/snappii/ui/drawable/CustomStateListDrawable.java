package com.solrafen.snappii.ui.drawable;

import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;

/**
 * State list that tints the current drawable with the press color, blended with the given mode,
 * while the view is pressed.
 */
public class CustomStateListDrawable extends StateListDrawable {

    private final PorterDuff.Mode mode;
    private int pressColor = 0;

    public CustomStateListDrawable(PorterDuff.Mode mode) {
        super();
        this.mode = mode;
    }

    public void setPressColor(int pressColor) {
        this.pressColor = pressColor;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;
        // The tint depends only on whether state_pressed is among the new states; all other states
        // are ignored.
        for (int state : states) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
                break;
            }
        }
        if (pressed) {
            setColorFilter(pressColor, mode);
        } else {
            clearColorFilter();
        }
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
