package com.solrafen.snappii.config.controls;

/**
 * Screen showing one nearby business.
 */
public class NearbyItemControl extends SnappiiButton {

    /**
     * Built from an id alone, not from an existing SnappiiButton.
     */
    public NearbyItemControl(String controlId) {
        setControlId(controlId);
    }
}
