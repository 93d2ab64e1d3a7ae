package com.solrafen.snappii.config.controls;

/**
 * Screen showing one notification of the notifications list.
 */
public class NotificationItemControl extends SnappiiButton {

    /**
     * Built from an id alone, not from an existing SnappiiButton.
     */
    public NotificationItemControl(String controlId) {
        setControlId(controlId);
    }
}
