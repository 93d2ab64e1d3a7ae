package com.solrafen.snappii.config.controls;

/**
 * Button that puts every input of its form back to its default value.
 */
public class ResetButton extends SnappiiButton {

    public ResetButton(SnappiiButton button) {
        // Adds no state; every setting is what the base constructor takes from button.
        super(button);
    }
}
