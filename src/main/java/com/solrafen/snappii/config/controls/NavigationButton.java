package com.solrafen.snappii.config.controls;

/**
 * Button that moves to another control of the app, named by its id.
 */
public class NavigationButton extends SnappiiButton {

    /**
     * Stays null until set, unlike the empty-string defaults most controls use.
     */
    private String referControlId;

    public NavigationButton(SnappiiButton button) {
        super(button);
    }

    public String getReferControlId() {
        return referControlId;
    }

    public void setReferControlId(String referControlId) {
        this.referControlId = referControlId;
    }
}
