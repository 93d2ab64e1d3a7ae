package com.solrafen.snappii.config.controls;

/**
 * Screen of its own that lays out the controls it holds.
 */
public class CustomButton extends SnappiiButton {

    /**
     * Takes its base settings from an existing SnappiiButton through the base constructor.
     */
    public CustomButton(SnappiiButton button) {
        super(button);
    }
}
