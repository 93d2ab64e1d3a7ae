package com.solrafen.snappii.config.controls;

/**
 * How a control is shown: a button with an image or with text, a view inside the form frame, or
 * a screen of its own.
 */
public enum ControlType {
    BUTTON_IMAGE,
    BUTTON_TEXT,
    /**
     * FRAME stays inside the form, while FULL_SCREEN gets a screen of its own.
     */
    FRAME,
    FULL_SCREEN
}
