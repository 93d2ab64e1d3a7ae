package com.solrafen.snappii.application;

import android.app.Activity;

/**
 * What leaving the main screen does.
 */
public interface ExitAppBehaviour {

    /**
     * The activity given is the main screen being left.
     */
    void exit(Activity activity);
}
