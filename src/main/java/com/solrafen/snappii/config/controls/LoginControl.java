/*
 * A form control that can be marked as the default login form.
 */
package com.solrafen.snappii.config.controls;

public class LoginControl extends UniversalFormControl {
    /**
     * False unless setDefaultForm is called.
     */
    protected boolean isDefaultForm;

    public LoginControl() {
    }

    public LoginControl(SnappiiButton snappiiButton) {
        super(snappiiButton);
    }

    public boolean isDefaultForm() {
        return isDefaultForm;
    }

    public void setDefaultForm(boolean defaultForm) {
        isDefaultForm = defaultForm;
    }
}
