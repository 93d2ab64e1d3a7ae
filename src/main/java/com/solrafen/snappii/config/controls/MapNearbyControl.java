package com.solrafen.snappii.config.controls;

/**
 * Full-screen map of the businesses near the user; each opens in the nearby item control.
 */
public class MapNearbyControl extends SnappiiButton {

    /**
     * MapButton builds on this constructor, so it too takes only an id.
     */
    public MapNearbyControl(String controlId) {
        setControlId(controlId);
    }
}
