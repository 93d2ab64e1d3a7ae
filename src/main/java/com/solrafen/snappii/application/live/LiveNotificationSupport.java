/*
 * Registers the device for GCM push notifications. With no registration id, it starts a GCM
 * registration. With an id that is not yet marked as registered on the server, a background task
 * sets that mark, and if setting it throws, the device is unregistered from GCM.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.solrafen.snappii.application.AbstractNotificationSupport;

class LiveNotificationSupport extends AbstractNotificationSupport {
    @Override
    public boolean isSupportPushNotifications() {
        return true;
    }

    @Override
    public void register(final Context context, String senderId) {
        final String regId = GCMRegistrar.getRegistrationId(context);
        // An empty registration id means this device has not registered with GCM yet.
        if (regId.equals("")) {
            GCMRegistrar.register(context, senderId);
        } else {
            // Already registered with GCM. Only the server-side flag still needs setting, and that
            // is done off the calling thread.
            if (!GCMRegistrar.isRegisteredOnServer(context)) {
                final AsyncTask<Void, Void, Void> mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            GCMRegistrar.setRegisteredOnServer(context, true);
                        } catch (Exception e) {
                            // Marking failed; drop the GCM registration
                            GCMRegistrar.unregister(context);

                        }
                        return null;
                    }
                };

                // The three nulls become the Void... params array, which doInBackground ignores.
                mRegisterTask.execute(null, null, null);

            }
        }
    }

}
