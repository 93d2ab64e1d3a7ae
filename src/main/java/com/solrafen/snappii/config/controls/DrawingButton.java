package com.solrafen.snappii.config.controls;

/**
 * Full-screen drawing pad opened from a button or tab.
 */
public class DrawingButton extends SnappiiButton {

    /**
     * Built from an id alone, not from an existing SnappiiButton.
     */
    public DrawingButton(String controlId) {
        setControlId(controlId);
    }
}
