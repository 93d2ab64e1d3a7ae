/*
 * Draws one top-to-bottom gradient with a border, and recolors only the border as the view's state
 * changes. The single GradientDrawable is added under the wildcard state set, so StateListDrawable
 * matches it for any state; only its stroke color is swapped. onStateChange chooses the required
 * color first, then the disabled color, then the normal color. The setters return this so they can
 * be chained after the constructor.
 */
package com.solrafen.snappii.ui.drawable;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.xfusion_media.oregon_athletics.R;

public class GradientStateListDrawable extends StateListDrawable {
    private final int borderWidth;
    private final GradientDrawable gradientDrawable;
    /**
     * A value of 0 means the color is not set, so onStateChange skips it and falls back; this also
     * means a fully transparent color cannot be used here.
     */
    private int disableColor = 0;
    private int requiredColor = 0;
    private int normalColor = 0;

    public GradientStateListDrawable(int[] backgroundColor, int borderWidth, int normalBorderColor) {
        super();
        this.borderWidth = borderWidth;
        this.normalColor = normalBorderColor;
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundColor);
        gradientDrawable.setStroke(borderWidth, normalBorderColor);
        addState(StateSet.WILD_CARD, gradientDrawable);
    }

    /**
     * Runs on every state change. For example, a state array holding both the required attribute
     * and the negated enabled attribute gets requiredColor, as long as that color is non-zero.
     */
    @Override
    protected boolean onStateChange(int[] states) {
        boolean isStateDisableInArray = false;
        boolean isStateRequiredInArray = false;
        for (int state : states) {
            if (state == -android.R.attr.state_enabled) {
                isStateDisableInArray = true;
            }
            if (state == R.attr.state_required) {
                isStateRequiredInArray = true;
            }
        }
        if (isStateRequiredInArray && requiredColor != 0) {
            setBorderColor(requiredColor);
        } else if (isStateDisableInArray && disableColor != 0) {
            setBorderColor(disableColor);
        } else {
            setBorderColor(normalColor);
        }
        // StateListDrawable still does its own state matching; its result is returned unchanged.
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        // Reporting stateful makes the view pass its state changes to onStateChange, even though
        // the only added state is the wildcard.
        return true;
    }

    /**
     * The stroke is reset with the width given at construction, so the border thickness never
     * changes.
     */
    private void setBorderColor(int color) {
        if (gradientDrawable != null)
            gradientDrawable.setStroke(borderWidth, color);
    }

    public GradientStateListDrawable setCornerRadius(float radius) {
        gradientDrawable.setCornerRadius(radius);
        return this;
    }

    public GradientStateListDrawable setBorderDisableColor(int disableColor) {
        this.disableColor = disableColor;
        return this;
    }

    public GradientStateListDrawable setBorderRequiredColor(int requiredColor) {
        this.requiredColor = requiredColor;
        return this;
    }
}
