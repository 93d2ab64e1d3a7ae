package com.solrafen.snappii.config.controls;

/**
 * Button that empties every input of its form.
 */
public class ClearButton extends SnappiiButton {

    public ClearButton(SnappiiButton button) {
        // Built from an already parsed button, like the other button types.
        super(button);
    }
}
