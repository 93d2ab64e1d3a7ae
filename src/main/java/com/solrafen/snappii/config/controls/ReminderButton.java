package com.solrafen.snappii.config.controls;

/**
 * Screen that sets a reminder (an alarm of the app), shown full screen or behind a button.
 */
public class ReminderButton extends SnappiiButton {

    public ReminderButton(SnappiiButton button) {
        // Adds no state; every setting is what the base constructor takes from button.
        super(button);
    }
}
