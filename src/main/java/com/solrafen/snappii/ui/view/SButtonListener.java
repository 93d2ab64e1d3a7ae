package com.solrafen.snappii.ui.view;

/**
 * Receives clicks on button-like SViews.
 */
public interface SButtonListener {

    /**
     * @return true when the click was handled
     */
    boolean onSButtonClick(SView view);
}
