/*
 * The repeating alarm starts this service to upload collected fixes. It reads every stored record
 * for the control id and puts each into the DynamoDB table named in the start intent, then deletes
 * those records locally and stops. The control id and table name live in static fields, so a start
 * without those extras reuses the last values. Nothing is sent while either value is empty or the
 * device is offline, and the records wait for a later run.
 */
package com.solrafen.snappii.service.geotracking;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.solrafen.snappii.database.DynamoDbHelper;
import com.solrafen.snappii.database.orm.GeotrackingLocationHelper;
import com.solrafen.snappii.database.orm.GeotrackingLocationRecord;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.utils.Utils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LocationSenderService extends Service {
    private static final String TAG = LocationSenderService.class.getSimpleName();
    private static String controlId = "";
    private static String tableName = "";


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Started");

        if (intent.hasExtra("control-id")) {
            controlId = intent.getStringExtra("control-id");
        }

        if (intent.hasExtra("table-name")) {
            tableName = intent.getStringExtra("table-name");
        }

        // Both values must be set, whether they come from this intent or from an earlier one.
        if (StringUtils.isNotEmpty(controlId) && StringUtils.isNotEmpty(tableName)) {
            if (Utils.isConnected()) {
                // The task keeps the control id given here, but it reads the table name from the
                // static field at send time.
                new SendTask(controlId).execute();
            } else {
                Log.i(TAG, "Cannot send coordinates. There is no connection to internet");
            }
        } else {
            Log.e(TAG, "Empty intent parameters");
        }

        return Service.START_NOT_STICKY;
    }

    private class SendTask extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the outer static field with the value captured at construction.
         */
        private String controlId;

        private SendTask(String controlId) {
            this.controlId = controlId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            GeotrackingLocationHelper helper = new GeotrackingLocationHelper(LocationSenderService.this);

            try {
                List<GeotrackingLocationRecord> collectedLocations = helper.getCollectedLocations(controlId);
                // Records are removed only after sendToServer returns. A failed read skips both
                // the send and the removal, so the records stay stored for the next run.
                if (!collectedLocations.isEmpty()) {
                    sendToServer(collectedLocations);
                    helper.remove(collectedLocations);
                } else {
                    Log.w(TAG, "Empty location list");
                }
            } catch (SQLException e) {
                Log.e(TAG, "on retreiving collected coordinates ", e);
            } finally {
                helper.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            stopSelf();
        }

        /**
         * Builds one item per record from the session id, coordinates, time and accuracy, and puts
         * each item with its own call. The map is cleared before each record so that no attribute
         * carries over.
         */
        private void sendToServer(List<GeotrackingLocationRecord> locations) {
            Map<String, AttributeValue> values = new HashMap<>();

            for (GeotrackingLocationRecord location : locations) {
                values.clear();
                values.put("sessionId", DynamoDbHelper.attributeFromObject(location.getSessionId()));
                values.put("latitude", DynamoDbHelper.attributeFromObject(location.getLatitude()));
                values.put("longitude", DynamoDbHelper.attributeFromObject(location.getLongitude()));
                values.put("time", DynamoDbHelper.attributeFromObject(location.getUtcTime()));
                values.put("accuracy", DynamoDbHelper.attributeFromObject(location.getAccuracy()));
                AwsWrapper.getInstance().putDataToDynamoTable(tableName, values);
            }

        }
    }
}
