package com.solrafen.snappii.config.controls;

/**
 * Full-screen list of the reviews of a business.
 */
public class ReviewListControl extends SnappiiButton {

    /**
     * Starts blank, unlike most controls: no button is passed in and no control id is set.
     */
    public ReviewListControl() {
    }
}
