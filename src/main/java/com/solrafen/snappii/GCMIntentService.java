/*
 * Handles Google Cloud Messaging callbacks for the app. When registration succeeds, it sends the
 * push token, the device's Android ID, the package name and the configured app GUID to the request
 * processor in an asynchronous OkHttp GET. The token is saved in the "appconfig" preferences only
 * after the server answers with a success status. When a RECEIVE message arrives, its payload, id,
 * url and image extras become a notification whose tap opens NotificationViewActivity with those
 * values. Errors are only logged.
 */
package com.solrafen.snappii;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.solrafen.snappii.broadcastreceiver.SnappiiNotification;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.utils.PreferenceManager;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GCM notification service
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d("GCMIntentService", "onError: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.d("GCMIntentService", "onRecoverableError: " + errorId);
        // Returning false tells the GCM base service not to retry after a recoverable error.
        return false;
    }

    @Override
    protected void onRegistered(Context context, String regId) {

        Log.d("C2DM", "Received registration ID");
        Log.i("GCMIntentService", "New API registrationId = " + regId);
        // A final copy, so the anonymous Callback below can still store the token after this
        // method has returned.
        final String deviceRegistrationId = regId;

        // Rejects null, empty and the literal text "null". It returns before any request is made,
        // so nothing is sent and nothing is stored.
        if (regId == null || regId.isEmpty() || regId.equals("null")) {
            Log.e("GCMIntentService", "Registration error. Invalid regId " + regId + ". Return.");
            return;
        }

        // This is an empty string if the Android ID lookup threw; the empty value is still sent as
        // the deviceId parameter.
        String deviceId = getDeviceId(context);


        try {

            String appId = context.getPackageName();
            Log.i("GCMIntentService", "On register notification (new API): appId="+ appId + ", deviceId="+deviceId+", regId="+regId );

            String processorUrlString = SnappiiApplication.getConfig().getRequestProcessorUrl();
            String appGuid = SnappiiApplication.getConfig().getAppId();

            // Builds a URL such as
            // processorUrl?cmd=registerForNotification&appId=<package>&deviceId=…&deviceToken=…&platform=2&appGUID=….
            // If getConfig() returns null, or HttpUrl.parse returns null for an unparsable URL,
            // the resulting NullPointerException lands in the catch below.
            HttpUrl registrationUrl = HttpUrl.parse(processorUrlString)
                    .newBuilder()
                    .addQueryParameter("cmd", "registerForNotification")
                    .addQueryParameter("appId", appId)
                    .addQueryParameter("deviceId", deviceId)
                    .addQueryParameter("deviceToken", regId)
                    .addQueryParameter("platform", String.valueOf(2))
                    .addQueryParameter("appGUID", appGuid).build();

            OkHttpClient httpClient = HttpClientFactory.createHttpClient();
            Request request = new Request.Builder().get().url(registrationUrl).build();

            // enqueue returns at once and the callbacks run later on OkHttp's threads, so the
            // surrounding try/catch covers only building the request.
            httpClient.newCall(request).enqueue(new Callback() {
                // A transport failure does nothing here, so no registration id is saved in that
                // case.
                @Override
                public void onFailure(Call request, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // remember the registration id once the server has accepted it
                        SharedPreferences settings = PreferenceManager.getSharedPreferences("appconfig");
                        SharedPreferences.Editor editor = settings.edit();

                        // Stores the token taken from the registration callback, not anything read
                        // from the response body.
                        editor.putString("registration_id", deviceRegistrationId);
                        editor.apply();
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("GCMIntentService", "C2DM On registration received (new API)", ex);
        }
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d("onUnregistered", regId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("GCMIntentService", "C2DM Message Receiver called");
        // Only the RECEIVE action is handled; any other action is logged and ignored.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            Log.d("GCMIntentService", "C2DM Received message");
            final String payload = intent.getStringExtra("payload");
            final String id = intent.getStringExtra("id");
            final String url = intent.getStringExtra("url");
            final String image = intent.getStringExtra("image");

            Log.i("GCMIntentService", "Notification received (new API): " + payload + ", id: " + id + ", url: " + url + ", image: " + image);
            // Any of these extras may be null. A message without an "id" extra produces no
            // notification (see createNotification).
            createNotification(context, payload, id, url, image);
        }
    }

    /**
     * Shows a notification titled "Notification from <app name>" with msg as its text, only when
     * id is non-null. Any exception is caught and logged, so a bad message cannot crash the
     * service.
     */
    public void createNotification(Context context, String msg, String id, String url, String image) {
        try {
            Context appContext = context.getApplicationContext();
            String appPackageName = appContext.getPackageName();
            CharSequence contentTitle = "Notification from " + Utils.getApplicationName(context, appPackageName);
            if (id != null) {

                // The extras carried here are what NotificationViewActivity receives when the user
                // taps the notification.
                Intent notificationIntent = new Intent(context, NotificationViewActivity.class);
                notificationIntent.putExtra("text", msg);
                notificationIntent.putExtra("id", id);
                notificationIntent.putExtra("url", url);
                notificationIntent.putExtra("image", image);


                // Each push id has its own request code, so a tap opens that push's text;
                // FLAG_ONE_SHOT lets each pending intent fire only once.
                PendingIntent contentIntent = PendingIntent.getActivity(context, id.hashCode(),
                        notificationIntent, PendingIntent.FLAG_ONE_SHOT);


                // The builder gets the service itself as its context, not the context argument.
                SnappiiNotification notification = new SnappiiNotification.Builder(this)
                        .setTapAction(contentIntent)
                        .setTitle(contentTitle.toString())
                        .setMessage(msg)
                        .dismissOnTap(true)
                        .setRingtone(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .build();

                notification.show();
            }

        } catch (Exception ex) {
            Log.e("GCMIntentService", "Create notification (new version): ", ex);
        }
    }

    /**
     * Returns Settings.Secure.ANDROID_ID, or an empty string if reading it throws.
     */
    public String getDeviceId(Context context) {
        String deviceId = "";
        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            Log.e("GCMIntentService", "Get device id error", ex);
        }
        return deviceId;
    }

}
