package com.solrafen.snappii.interfaces;

/**
 * Interface definition for a callback to be invoked when the hosting activity is paused or resumed.
 */
public interface ActivityLifecycleListener {
    /**
     * Called when the activity is paused.
     */
    void onPause();

    /**
     * Called when the activity is resumed.
     */
    void onResume();
}
