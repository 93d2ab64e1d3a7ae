/*
 * Supplies the unregister step of NotificationSupport by delegating to GCMRegistrar.unregister.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

public abstract class AbstractNotificationSupport implements NotificationSupport {

    @Override
    public void unregister(Context context) {
        GCMRegistrar.unregister(context);
    }
}
