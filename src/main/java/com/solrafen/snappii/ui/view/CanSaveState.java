package com.solrafen.snappii.ui.view;

/**
 * A view that keeps part of its screen state in the form's StateBundle while the form is rebuilt.
 */
public interface CanSaveState {

    /**
     * Writes state into the bundle before the form is rebuilt.
     */
    void saveState(StateBundle stateBundle);

    /**
     * Reads back from the same bundle what saveState stored.
     */
    void restoreState(StateBundle stateBundle);
}
