package com.solrafen.snappii.ui.view;

/**
 * A view whose clicks go to an SButtonListener, which runs the control's action.
 */
public interface SClickable {

    /**
     * The view hands its clicks to this listener rather than acting on them itself.
     */
    void setSButtonClickListener(SButtonListener listener);
}
