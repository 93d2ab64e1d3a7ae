package com.solrafen.snappii.ui.view;

import android.view.View;

/**
 * Shows a field's instructions, or its error message while the field is invalid.
 */
public interface InstructionsPresenter {

    View getView();

    /**
     * Switches to the error message; hideError switches back to the instructions.
     */
    void showError();

    void hideError();
}
