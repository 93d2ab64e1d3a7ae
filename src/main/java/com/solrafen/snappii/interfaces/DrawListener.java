package com.solrafen.snappii.interfaces;

import android.os.Bundle;

/**
 * Interface definition for a callback to be invoked on draw control.
 */
public interface DrawListener {
    /**
     * Called when draw is complete.
     */
    void onDrawComplete(Bundle savedInstanceState);
}
