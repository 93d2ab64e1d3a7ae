package com.solrafen.snappii.utils;

import android.graphics.Color;

import java.util.Random;

/**
 * Colours and the marker and line kinds of the charts.
 */
public class ChartUtils {

    /**
     * The hellocharts library's palette, so these charts share its colours.
     */
    private static final int[] COLORS = lecho.lib.hellocharts.util.ChartUtils.COLORS;
    private static final Random RANDOM = new Random();

    /**
     * Shape drawn at each point of a data line; "none" or an unknown name draws no marker.
     */
    public enum ChartMarkerType {
        NONE,
        CIRCLE,
        SQUARE,
        DIAMOND;

        public static ChartMarkerType fromString(String value) {
            for (ChartMarkerType type : values()) {
                // Case is ignored, so "Circle" gives CIRCLE. null gives NONE.
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /**
     * How the points of a data line are joined; "none" or an unknown name draws points only.
     */
    public enum ChartLineType {
        NONE,
        STRAIGHT,
        CUBIC,
        SQUARE;

        public static ChartLineType fromString(String value) {
            for (ChartLineType type : values()) {
                // Case is ignored, so "cubic" gives CUBIC. null gives NONE.
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    private ChartUtils() {
    }

    /**
     * The palette colour for a series or slice position, starting over after the last one.
     */
    public static int getColor(int index) {
        // Math.abs maps -2 to the same colour as 2. For example, with 5 colours, index 7 gives
        // colour 2.
        return COLORS[Math.abs(index) % COLORS.length];
    }

    /**
     * An opaque colour with random red, green and blue.
     */
    public static int generateRandomColor() {
        // Each channel is 0..255.
        return Color.rgb(RANDOM.nextInt(256), RANDOM.nextInt(256), RANDOM.nextInt(256));
    }
}
