/*
 * Started once per location fix, this service takes the fix from the start intent or falls back to
 * the last known fix of the best enabled provider. It writes the fix, with the current control and
 * session ids, to the local geotracking table on a background task, then stops itself. The ids are
 * kept in static fields, so a start intent without them reuses the values from the last intent
 * that had them.
 */
package com.solrafen.snappii.service.geotracking;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.solrafen.snappii.database.orm.GeotrackingLocationHelper;
import com.solrafen.snappii.database.orm.GeotrackingLocationRecord;

import java.sql.SQLException;

@SuppressLint("Registered")
public class LocationCollectorService extends Service {

    private static final String TAG = LocationCollectorService.class.getSimpleName();
    /**
     * Static so the value survives between the short-lived service instances, and it stays at this
     * default until an intent supplies a session id.
     */
    private static String sessionId = "invalid-session-id";
    private static String controlId = "";
    /**
     * Shared instance, set up once when the class loads and returned by getQualityCriteria for
     * GeotrackingManager's location requests.
     */
    private static final Criteria criteria = new Criteria();

    static {
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
    }

    public LocationCollectorService() {
    }

    public static Criteria getQualityCriteria() {
        return criteria;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Started " + intent.getExtras());

        if (intent.hasExtra("session-id")) {
            sessionId = intent.getStringExtra("session-id");
        }

        if (intent.hasExtra("control-id")) {
            controlId = intent.getStringExtra("control-id");
        }

        Location location;

        // Fixes delivered through the location manager's pending intent arrive in this extra.
        if (intent.hasExtra("location")) {
            location = (Location) intent.getExtras().get("location");
        } else {
            // The fallback uses its own criteria with only high power set and searches enabled
            // providers only. With none enabled the provider is null and no fix is read.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            String provider = locationManager.getBestProvider(criteria, true);
            location = provider != null ? locationManager.getLastKnownLocation(provider) : null;
            Log.w(TAG, "Location isEmpty get last known location from " + provider);
        }

        // With no fix there is nothing to write, so the service stops at once. Otherwise the write
        // task stops it when it is done.
        if (location != null) {
            new WriteLocationToDatabase().execute(location);
        } else {
            Log.w(TAG, "LocationManager returned null location");
            stopSelf();
        }

        // The service is not restarted if killed; the next delivered fix starts it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Stopped");
        super.onDestroy();
    }

    /**
     * Writes each given fix as one record. An insert failure is logged and the loop goes on, and
     * the helper is closed in every case. onPostExecute runs on the main thread after the writes
     * and stops the service.
     */
    private class WriteLocationToDatabase extends AsyncTask<Location, Void, Void> {

        @Override
        protected Void doInBackground(Location... params) {
            if (params.length > 0) {
                GeotrackingLocationHelper helper = new GeotrackingLocationHelper(LocationCollectorService.this);

                try {
                    for (Location location : params) {
                        Log.i(TAG, "writing location " + controlId + "  "
                                + sessionId + "  "
                                + location.getLatitude() + "  "
                                + location.getLongitude()
                        );
                        GeotrackingLocationRecord newRecord = new GeotrackingLocationRecord();
                        newRecord.setSessionId(sessionId);
                        newRecord.setControlId(controlId);
                        newRecord.setLatitude(location.getLatitude());
                        newRecord.setLongitude(location.getLongitude());
                        newRecord.setAccuracy(location.getAccuracy());
                        newRecord.setUtcTime(location.getTime());

                        try {
                            helper.insert(newRecord);
                        } catch (SQLException e) {
                            Log.e(TAG, "Cannot write to database", e);
                        }
                    }
                } finally {
                    helper.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            stopSelf();
        }
    }
}
