/*
 * Loads one app on a dedicated worker thread and reports the outcome through the default EventBus.
 * onStartCommand takes an AppLoadRequest from the intent, builds an AppLoader and queues the work.
 * Preparation, the config check, a config update and the load all run as runnables on one Looper,
 * so they execute in the order they are posted. When an update is optional, a sticky
 * AppUpdateRequest is posted and loading waits for an AppUpdateResponse event. A loaded module or
 * a load error is posted as a sticky event, followed by stopSelf.
 */
package com.solrafen.snappii.application.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.AppLoaderFactory;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.configloader.ConfigUpdater;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import de.greenrobot.event.EventBus;

public class AppLoaderService extends Service {
    private static final String TAG = AppLoaderService.class.getSimpleName();

    /**
     * Null until the first accepted start command; once set, it marks the service as busy, so
     * later requests are rejected rather than queued.
     */
    private AppLoader appLoader;
    private ServiceHandler serviceHandler;
    private HandlerThread handlerThread;

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started before getLooper is called, because the handler is bound to this thread's looper
        // and every loading step runs there.
        handlerThread = new HandlerThread(TAG + "_Worker");
        handlerThread.start();
        serviceHandler = new ServiceHandler(handlerThread.getLooper());

        Log.i(TAG, "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started");
        readFlags(flags);

        if (intent == null) {
            Log.w(TAG, "Service started with null intent. Stop.");

        } else {
            AppLoadRequest loadRequest = intent.getParcelableExtra("appLoadRequest");
            Log.i(TAG, "Load app request: " + loadRequest);

            // Only one load per service instance: a second request while a loader exists is logged
            // and dropped.
            if (appLoader != null) {
                Log.e(TAG, "Invalid request for load app. Service already has another request");

            } else {
                // Registered before loading starts so that onEventAsync can receive the reply to
                // an optional update prompt.
                EventBus.getDefault().register(this);
                appLoader = AppLoaderFactory.create(getApplicationContext(), loadRequest,
                        NewSnappiiRequestor.getSharedInstance());

                startApp();
            }
        }

        // With START_NOT_STICKY, the system does not restart a killed service unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    private void startApp() {
        serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure in preparation reports the error and returns, so the config check
                    // and the load never run.
                    prepareLoading();
                } catch (Exception e) {
                    fireLoadError(e);
                    return;
                }

                executeLoading();
            }
        });
    }

    /**
     * Each restart bit is tested with its own mask, so both can be logged for one call.
     */
    void readFlags(int flags) {
        if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY) {
            Log.d(TAG, "START_FLAG_REDELIVERY");
        }

        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY) {
            Log.d(TAG, "START_FLAG_RETRY");
        }
    }

    private void startLoading() {
        serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    loadApp();
                    fireAppLoaded(appLoader.getAppModule());

                } catch (Exception e) {
                    fireLoadError(e);
                }
            }
        });
    }

    private void executeLoading() {
        final ConfigUpdater configUpdater = new ConfigUpdater(appLoader);
        if (configUpdater.hasUpdate()) {
            // The update runnable is posted before the load runnable on the same looper, so the
            // load runs only after the update has finished.
            if (configUpdater.needForceUpdate()) {
                applyConfigUpdate(configUpdater);
                startLoading();

            } else {
                // Update needed but not forced, send request to user
                fireUpdateAvailable(configUpdater);
            }
        } else {
            // App is up to date, just load
            startLoading();
        }
    }

    private void prepareLoading() throws Exception {
        appLoader.prepareLoading();
    }

    private void loadApp() throws Exception {
        appLoader.load();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        handlerThread.quit();

        Log.i(TAG, "Service destroyed");
        super.onDestroy();
    }

    /**
     * EventBus calls onEventAsync methods on a background thread. The reply either applies the
     * update first or skips it, and in both cases the load is then queued on the worker looper.
     */
    public void onEventAsync(BusMessages.AppUpdateResponse updateResponse) {
        if (updateResponse.needUpdate) {
            applyConfigUpdate(updateResponse.updateRequest.configUpdater);
        }
        startLoading();
    }

    private void applyConfigUpdate(final ConfigUpdater configUpdater) {
        serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    configUpdater.update();
                } catch (Exception ex) {
                    // Removing every queued runnable drops the load that was posted after this
                    // update, so no load runs on a failed config.
                    serviceHandler.removeCallbacksAndMessages(null);
                    fireLoadError(ex);
                }
            }
        });
    }

    private void fireLoadError(Exception e) {
        Log.e(TAG, e.getMessage(), e);

        // Sticky, so a subscriber that registers after the failure still receives the error
        // together with the module and its load request.
        EventBus.getDefault().postSticky(new BusMessages.AppLoadError(appLoader.getAppModule(),
                appLoader.getAppModule().getLoadRequest(), e));
        stopSelf();
    }

    private void fireUpdateAvailable(ConfigUpdater configUpdater) {
        EventBus.getDefault().postSticky(new BusMessages.AppUpdateRequest(configUpdater));
        // Service will die after receiving response
    }

    private void fireAppLoaded(SnappiiAppModule appModule) {
        EventBus.getDefault().postSticky(new BusMessages.AppLoadedMessage(appModule));
        stopSelf();
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
    }
}
