package com.solrafen.snappii.ui.view;

/**
 * A button with two faces: POSITIVE offers the action (add, start), NEGATIVE offers its undo
 * (remove, stop).
 */
public interface StatesSupporting {

    enum ButtonState {
        POSITIVE,
        NEGATIVE
    }

    /**
     * Sets which face the button shows, POSITIVE or NEGATIVE.
     */
    void setButtonState(ButtonState buttonState);
}
