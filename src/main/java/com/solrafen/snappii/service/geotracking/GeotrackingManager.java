/*
 * Starts, stops and checks geotracking for a tracking button, which has two parts. A collector
 * service is started by the location manager on each new fix, and a sender service is started by
 * the alarm manager on a repeating schedule. Both are reached through service pending intents from
 * getPendingIntent: starting creates them, while stopping and checking only look them up. The
 * nested Receiver turns a stop broadcast into a stop, an optional session close and a form
 * refresh.
 */
package com.solrafen.snappii.service.geotracking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.ui.fragments.FormFragment;

import java.io.IOException;

public final class GeotrackingManager {
    private static final String TAG = GeotrackingManager.class.getSimpleName();

    private GeotrackingManager() {
    }

    public static void startTrackingServices(Context context, TrackingButton trackingButton, String sessionId) {

        // initialize location collector
        Intent collectIntent = createServiceIntent(context, LocationCollectorService.class);
        collectIntent.putExtra("control-id", trackingButton.getControlId());
        collectIntent.putExtra("session-id", sessionId);
        // FLAG_CANCEL_CURRENT drops any pending intent left from an earlier start, so the new
        // extras take effect instead of the old ones.
        PendingIntent pendingCollect = getPendingIntent(context, collectIntent, true);

        // The collection time is multiplied by 1000 to get the interval in milliseconds, so a
        // value of 30 asks for fixes about every 30000 ms. The 0.01 metre minimum distance lets
        // nearly any movement through.
        getLocationManager(context).requestLocationUpdates(
                trackingButton.getCollectionTime() * 1000L, 0.01f,
                LocationCollectorService.getQualityCriteria(), pendingCollect
        );

        Config config = SnappiiApplication.getConfig();
        // The button's data source holds geotracking settings that name a second data source, and
        // that source's DynamoDB settings give the table the sender writes to.
        DataSource geotrackingMetaDS = config.getDataSourceById(trackingButton.getDatasourceId());

        DataSource geotrackingDynamoDS = config.getDataSourceById(
                geotrackingMetaDS.getGeotrackingSettings().getDynamoDataSourceId());
        String dynamoTableName = geotrackingDynamoDS.getGeotrackingDynamoDbSettings().getTableName();

        // initialize location sender
        Intent sendIntent = createServiceIntent(context, LocationSenderService.class);
        sendIntent.putExtra("control-id", trackingButton.getControlId());
        sendIntent.putExtra("table-name", dynamoTableName);
        PendingIntent pendingSend = getPendingIntent(context, sendIntent, true);

        // RTC_WAKEUP with the current time as the first trigger runs the sender at once and then
        // every sync-time period, waking the device. For example, a sync time of 60 gives a 60000
        // ms period.
        getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(), trackingButton.getSynchTime() * 1000L,
                pendingSend
        );
    }

    /**
     * Lookups use FLAG_NO_CREATE, and pending intent matching ignores extras. So the intent from
     * an earlier start is found whatever control or session it carried, and a null means that part
     * is not active and is skipped.
     */
    public static void stopTrackingServices(Context context, String controlId) {
        // stop coordinates gathering
        Intent collectIntent = createServiceIntent(context, LocationCollectorService.class);
        PendingIntent pendingCollect = getPendingIntent(context, collectIntent, false);
        if (pendingCollect != null) {
            getLocationManager(context).removeUpdates(pendingCollect);
            // Cancelling makes later FLAG_NO_CREATE lookups return null, which is how
            // checkTrackingServicesAreRunning sees the services as stopped.
            pendingCollect.cancel();
        }

        // stop sending coordinates
        Intent sendIntent = createServiceIntent(context, LocationSenderService.class);
        PendingIntent pendingSend = getPendingIntent(context, sendIntent, false);
        if (pendingSend != null) {
            getAlarmManager(context).cancel(pendingSend);
            pendingSend.cancel();
        }
    }

    /**
     * Returns true only while both pending intents exist. This reflects whether the schedules are
     * registered, not whether either service is executing at this moment.
     */
    public static boolean checkTrackingServicesAreRunning(Context context, String controlId) {
        Intent collectIntent = createServiceIntent(context, LocationCollectorService.class);
        PendingIntent pendingCollect = getPendingIntent(context, collectIntent, false);

        Intent sendIntent = createServiceIntent(context, LocationSenderService.class);
        PendingIntent pendingSend = getPendingIntent(context, sendIntent, false);

        return pendingCollect != null && pendingSend != null;
    }

    private static <T extends Service> Intent createServiceIntent(Context context, Class<T> service) {
        return new Intent(context, service);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Both services share one request code, and their pending intents stay distinct because the
     * intents target different service classes.
     */
    private static PendingIntent getPendingIntent(Context context, Intent intent, boolean createNew) {
        return PendingIntent.getService(context, 248, intent,
                createNew ? PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_NO_CREATE
        );
    }

    public static class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("Receiver", "onReceive" + intent.getAction());

            if ("com.solrafen.snappii.service.geotracking.GeotrackingManager.STOP_GEOTRACKING"
                    .equals(intent.getAction())) {
                String controlId = intent.getStringExtra("control-id");
                GeotrackingManager.stopTrackingServices(context, controlId);
                // The data source id is optional. Without it the services stop, but no session is
                // closed.
                if (intent.hasExtra("datasource-id")) {
                    int dataSourceId = intent.getIntExtra("datasource-id",0);
                    startClosingSessions(dataSourceId);
                }
                // Sent right after the close task is launched, without waiting for it to finish.
                sendRefreshIntent();
            }
        }

        private void sendRefreshIntent() {
            Intent intent = new Intent(FormFragment.REFRESH_ACTION);
            LocalBroadcastManager.getInstance(SnappiiApplication.getContext()).sendBroadcast(intent);
        }


        /**
         * Runs the close query off the main thread. A false result and an IOException are both
         * only logged.
         */
        private void startClosingSessions(final int dataSourceId) {

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        UpdateDataQuery closePrevSessionsQuery =
                                DataSourceUtils.getCloseActiveGeotrackingSessionQuery(dataSourceId);
                        DataSourceUpdateResult closeSessionsResult =
                                DataSourceManager.getInstance().update(closePrevSessionsQuery);

                        if(!closeSessionsResult.isSuccess()){
                            Log.w(TAG, "cannot close prev sessions");
                        }
                    } catch(IOException e) {
                        Log.w(TAG, "cannot close prev sessions", e);
                    }
                    return null;
                }


            }.execute();
        }
    }
}
