package com.solrafen.snappii.config.controls;

/**
 * Screen listing the tabs that do not fit on the tab bar.
 */
public class MoreTabControl extends SnappiiButton {

    /**
     * Built from an id alone, not from an existing SnappiiButton.
     */
    public MoreTabControl(String controlId) {
        setControlId(controlId);
    }
}
