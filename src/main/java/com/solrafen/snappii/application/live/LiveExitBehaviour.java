package com.solrafen.snappii.application.live;

import android.app.Activity;

import com.solrafen.snappii.application.ExitAppBehaviour;

/**
 * A live app exits by closing its main screen.
 */
class LiveExitBehaviour implements ExitAppBehaviour {

    @Override
    public void exit(Activity activity) {
        // Only this activity finishes; the process is left to the system.
        activity.finish();
    }
}
