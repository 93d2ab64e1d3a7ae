package com.solrafen.snappii.config.controls;

/**
 * Full-screen list of the app's notifications (deals).
 */
public class NotificationsControl extends SnappiiButton {

    /**
     * Built from an id alone, not from an existing SnappiiButton.
     */
    public NotificationsControl(String controlId) {
        setControlId(controlId);
    }
}
