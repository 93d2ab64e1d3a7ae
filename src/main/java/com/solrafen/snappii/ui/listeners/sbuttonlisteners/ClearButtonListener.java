package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.ui.view.form.FormView;

/**
 * Clear button: empties every input of the enclosing form, as the form's Clear menu item does,
 * and drops the saved draft so the emptied form is not reloaded later.
 */
public class ClearButtonListener implements Executor {

    private final View parentView;

    public ClearButtonListener(View parentView) {
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        // Outside a FormView, tapping does nothing.
        if (parentView instanceof FormView) {
            FormView formView = (FormView) parentView;
            formView.formClear(true);
            // The draft is dropped after clearing, so a reload cannot bring back the old entries.
            formView.resetSavedData();
        }
    }
}
