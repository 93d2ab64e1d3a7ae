package com.solrafen.snappii.config.controls;

/**
 * Full-screen list of the businesses the user saved as favorites.
 */
public class FavoritesControl extends SnappiiButton {

    /**
     * Built from an id alone, not from an existing SnappiiButton.
     */
    public FavoritesControl(String controlId) {
        setControlId(controlId);
    }
}
