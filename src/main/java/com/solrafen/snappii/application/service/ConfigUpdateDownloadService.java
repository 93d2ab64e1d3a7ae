/*
 * Checks one app for a config update in the background and runs the updater's check-and-download
 * step. When an update is found, it marks the app's load request as an update and shows an ongoing
 * notification whose tap restarts the app through StartActivity. When no update is found, the same
 * notification is cancelled. Intents are handled one at a time on the IntentService worker thread,
 * and the application must already hold an app module. Callers build the start intent with
 * IntentBuilder, which requires an AppLoadRequest.
 */
package com.solrafen.snappii.application.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.AppLoaderFactory;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.configloader.ConfigUpdater;
import com.solrafen.snappii.broadcastreceiver.SnappiiNotification;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.StartActivity;

/**
 * This service is intended to check if config update available and download update (if it is);
 */
public class ConfigUpdateDownloadService extends IntentService {

    public static final String TAG = ConfigUpdateDownloadService.class.getSimpleName();

    public ConfigUpdateDownloadService() {
        super(ConfigUpdateDownloadService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra key must match IntentBuilder.KEY_APP_LOAD_REQUEST; a missing extra only logs
        // an error and ends the handling of this intent.
        AppLoadRequest appLoadRequest = intent.getParcelableExtra(IntentBuilder.KEY_APP_LOAD_REQUEST);
        Log.i(TAG, "Start updating config");

        if (appLoadRequest == null) {
            Log.e(TAG, "Intent doesn't contain appId");

        } else {
            SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();

            if (appModule == null) {
                Log.e(TAG, "AppModule is null. Can't check for update");

            } else {
                // Check if config update available
                AppLoader appLoader = AppLoaderFactory.create(getApplicationContext(), appLoadRequest,
                        NewSnappiiRequestor.getSharedInstance());

                ConfigUpdater configUpdater = new ConfigUpdater(appLoader);
                configUpdater.checkForUpdateAnDownload();

                if (configUpdater.hasUpdate()) {
                    // The flag is set on the module that is passed to showNotification, before the
                    // restart intent is built from that module.
                    appLoader.getAppModule().getLoadRequest().setUpdate(true);
                    showNotification(appLoader.getAppModule());

                } else {
                    Log.i(TAG, "No need to update config");
                    cancelUpdateNotification();
                }
            }
        }
    }

    private void cancelUpdateNotification() {
        Log.d(TAG, "Cancelling update notification");

        new SnappiiNotification.Builder(getApplicationContext())
                .setNotificationId(getNotificationId())
                .build()
                .cancel();
    }

    private void showNotification(SnappiiAppModule appModule) {
        Intent startIntent = new Intent(getApplicationContext(), StartActivity.class);
        appModule.getAppRestarter().makeIntentForRestart(startIntent, appModule);

        // Request code 1 with FLAG_CANCEL_CURRENT replaces an earlier matching pending intent, and
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1,
                startIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        SnappiiNotification notification = new SnappiiNotification.Builder(getApplicationContext())
                .ongoing(true)
                .setMessage("Tap to update")
                .setTitle("Update available")
                .setTapAction(pendingIntent)
                .dismissOnTap(true)
                .setNotificationId(getNotificationId())
                .build();

        notification.show();
    }

    /**
     * Derived from the class name, so the id stays the same across calls and the show and cancel
     * paths address the same notification.
     */
    private int getNotificationId() {
        return getClass().getName().hashCode();
    }

    public static final class IntentBuilder {
        public static final String KEY_APP_LOAD_REQUEST = "app_load_request";
        private AppLoadRequest appLoadRequest = null;
        private Context context;

        public IntentBuilder(Context context) {
            this.context = context;
        }

        public IntentBuilder appLoadRequest(AppLoadRequest appLoadRequest) {
            this.appLoadRequest = appLoadRequest;
            return this;
        }

        /**
         * Fails fast with IllegalStateException when no load request was set, so the service never
         * receives an intent without the extra.
         */
        public Intent build() {
            if (appLoadRequest == null) {
                throw new IllegalStateException("AppLoadRequest must be specified");
            }

            Intent intent = new Intent(context.getApplicationContext(), ConfigUpdateDownloadService.class);
            intent.putExtra(KEY_APP_LOAD_REQUEST, appLoadRequest);
            return intent;
        }
    }
}
