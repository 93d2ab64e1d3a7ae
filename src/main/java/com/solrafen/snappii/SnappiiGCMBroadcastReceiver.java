/*
 * Makes the GCM broadcast receiver hand incoming GCM intents to GCMIntentService.
 */
package com.solrafen.snappii;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class SnappiiGCMBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getName();
    }

}
