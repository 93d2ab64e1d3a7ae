package com.solrafen.snappii.ui.view;

/**
 * A view that may consume the back button, e.g. to go back in its own history first.
 */
public interface BackButtonListener {

    /**
     * @return true when the press was consumed and must not close the screen
     */
    boolean onBackButtonPressed();
}
