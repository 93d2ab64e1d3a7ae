package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

/**
 * Implemented by views that hand out their value through a callback, possibly later.
 */
public interface LazyView {

    /**
     * Receives the value of a lazy view.
     */
    interface LazyValueCallback {
        /**
         * This may run after getLazyValue has returned, so callers must not expect the value at
         * once.
         */
        void onValueReceived(SValue value);
    }

    /**
     * Requests the current value; it is passed to the callback once it is available.
     */
    void getLazyValue(LazyValueCallback callback);
}
