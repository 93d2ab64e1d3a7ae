package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.ui.view.form.FormView;

/**
 * Reset button: puts the enclosing form back to its starting values, as the form's Reset menu
 * item does, and drops the saved draft.
 */
public class ResetButtonListener implements Executor {

    private final View parentView;

    public ResetButtonListener(View parentView) {
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        // Outside a FormView, tapping does nothing.
        if (parentView instanceof FormView) {
            FormView formView = (FormView) parentView;
            formView.reset(true);
            // The draft is dropped after the reset, so a reload cannot bring back the old entries.
            formView.resetSavedData();
        }
    }
}
