package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.view.SView;

/**
 * Interface definition for a callback to be invoked when the value of an SView changes.
 */
public interface SViewListener {

    /**
     * Listener that wants no events and ignores them; views use it when no listener is set.
     */
    SViewListener DUMMY = new SViewListener() {
        @Override
        public void onValueChanged(SView view) {
            // ignore
        }

        @Override
        public boolean wantReceive() {
            // False, so callers that check wantReceive before notifying never call onValueChanged
            // on the dummy.
            return false;
        }
    };

    /**
     * Called with the view whose value changed.
     */
    void onValueChanged(SView view);

    /**
     * @return true if the listener wants onValueChanged calls at the moment
     */
    boolean wantReceive();
}
