package com.solrafen.snappii.utils;

import android.graphics.Color;

/**
 * Colour helpers: changing a colour's transparency, and a palette that route colours are taken
 * from in turn.
 */
public class ColorUtils {

    private static final int[] PALETTE = {
            0xFF1E88E5, // blue
            0xFFE53935, // red
            0xFF43A047, // green
            0xFFFB8C00, // orange
            0xFF8E24AA, // purple
            0xFF00ACC1, // cyan
            0xFF6D4C41, // brown
            0xFFD81B60  // pink
    };

    /**
     * Shared by every caller. It is read and advanced only inside the synchronized getNextColor.
     */
    private static int nextColorIndex = 0;

    private ColorUtils() {
    }

    /**
     * The colour with its alpha multiplied by the factor; e.g. an opaque colour and 0.33 give alpha
     * 84. The factor is clamped to 0..1.
     */
    public static int adjustAlpha(int color, float factor) {
        float clamped = Math.max(0f, Math.min(1f, factor));
        // Only alpha changes. For example, 255 × 0.33 = 84.15, which rounds to 84.
        int alpha = Math.round(Color.alpha(color) * clamped);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The next colour of the palette, starting over after the last one.
     */
    public static synchronized int getNextColor() {
        int color = PALETTE[nextColorIndex];
        // Wraps to the first colour after the eighth.
        nextColorIndex = (nextColorIndex + 1) % PALETTE.length;
        return color;
    }

    /**
     * The colour used when every route is drawn alike: the first colour of the palette.
     */
    public static int getDefaultColor() {
        // Independent of getNextColor, so it does not move the shared position.
        return PALETTE[0];
    }
}
