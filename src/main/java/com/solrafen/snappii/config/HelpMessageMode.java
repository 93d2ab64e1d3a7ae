/*
 * Four ways of showing a help message, each tied to an int code; fromInt maps any unmatched code
 * to NOT_SHOW.
 */
package com.solrafen.snappii.config;

public enum HelpMessageMode {
    FIRST_USAGE(0),
    ON_NAVIGATION_BAR(1),
    BOTH(2),
    NOT_SHOW(3);
    public final int value;

    HelpMessageMode(int value) {
        this.value = value;
    }

    public static HelpMessageMode fromInt(final int value) {
        for (HelpMessageMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }

        return NOT_SHOW;
    }
}
