package com.solrafen.snappii.config.controls;

/**
 * Sign-up form. Every sign-up form counts as a default one, so the last one parsed becomes the
 * app's default sign-up form.
 */
public class SignUpControl extends UniversalFormControl {

    public SignUpControl(SnappiiButton snappiiButton) {
        super(snappiiButton);
    }

    /**
     * Returns true with no condition, so every instance claims to be the default.
     */
    public boolean isDefaultForm() {
        return true;
    }
}
