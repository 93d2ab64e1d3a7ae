package com.solrafen.snappii.config.controls;

/**
 * Button that opens the app's sign-up form.
 */
public class SignupButton extends SnappiiButton {

    public SignupButton(SnappiiButton button) {
        // Adds no state; every setting is what the base constructor takes from button.
        super(button);
    }
}
