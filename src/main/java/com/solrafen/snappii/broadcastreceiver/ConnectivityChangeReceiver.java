/*
 * Starts the offline submit service whenever a broadcast arrives while the device is connected and
 * the app config is loaded. Whether the incoming action equals the offline submit action only
 * changes the logging. Every intent otherwise takes the same path, and nothing happens while
 * offline.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.utils.Utils;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private final static String TAG = ConnectivityChangeReceiver.class.getName();

    public ConnectivityChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isOnline = Utils.isConnected();
        String submitAction = OfflineSubmitService.getOfflineSubmitIntentAction(context);
        if (intent.getAction().equals(submitAction)) {
            Log.i(TAG, "Starting offline submit by intent " + intent.getAction());
        }
        if (isOnline) {
            Log.i(TAG, "Is online!");
            // Without a loaded config the service is not started, and this is logged as an error.
            if (SnappiiApplication.getConfig() == null) {
                Log.e(TAG, "Config is null. Can not start submit pending data");
            } else {
                Log.i(TAG, "Starting offline submit service");
                Intent startIntent = new Intent(context, OfflineSubmitService.class);
                // The started service receives the offline submit action string.
                startIntent.setAction(submitAction);
                context.startService(startIntent);
            }
        } else {
            Log.i(TAG, "Is offline!");
        }
    }

}
