package com.solrafen.snappii.ui.listeners;

/**
 * Told each time the user changes an input by hand, as opposed to a value set by code.
 */
public interface UserInputListener {
    /**
     * The call carries no value, so the listener must read the input itself.
     */
    void onUserInput();
}
