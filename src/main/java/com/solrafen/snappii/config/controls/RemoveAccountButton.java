package com.solrafen.snappii.config.controls;

/**
 * Button that removes the logged-in user's account.
 */
public class RemoveAccountButton extends SnappiiButton {

    public RemoveAccountButton(SnappiiButton button) {
        // Adds no state; every setting is what the base constructor takes from button.
        super(button);
    }
}
