package com.solrafen.snappii.config.controls;

/**
 * Full-screen list of the businesses near the user in one category.
 */
public class NearbyBusinessListControl extends SnappiiButton {

    /**
     * Built from an id alone, not from an existing SnappiiButton.
     */
    public NearbyBusinessListControl(String controlId) {
        setControlId(controlId);
    }
}
