package com.solrafen.snappii.config.controls;

/**
 * Button that sends the password reset request for the e-mail entered in its form.
 */
public class ForgotPasswordButton extends SnappiiButton {

    /**
     * Takes its base settings from the given SnappiiButton.
     */
    public ForgotPasswordButton(SnappiiButton button) {
        super(button);
    }
}
