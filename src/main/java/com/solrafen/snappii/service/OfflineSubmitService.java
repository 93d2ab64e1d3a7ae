/*
 * Runs offline work when started: it first submits every unfinished stored form-submit record,
 * then runs the datasource synchronizer for pending queries, and combines both results. A
 * notification is built up front but shown only once either step finds work. At the end a
 * completed or failed message replaces it, and if nothing was shown, nothing is posted. Static
 * flags shared by all instances stop a second run from starting a submit or sync while one is
 * already under way.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.broadcastreceiver.SnappiiNotification;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DatasourceSynchronizer;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.submit.AsyncFormSubmit;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.listeners.SilentReportListener;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

public class OfflineSubmitService extends IntentService {
    private static final String TAG = OfflineSubmitService.class.getSimpleName();

    private static boolean pendingQueriesInProgress = false;
    /**
     * These texts are looked up once, when the class is initialized.
     */
    private static final String START_SYNCH_PENDING_QUERY = Utils.getLocalString("offlineDataSyncStarted", "Data sync is in progress");
    private static final String SYNCH_PENDING_QUERY_COMPLETED = Utils.getLocalString("offlineDataSyncFinished", "Data was successfully synced");
    private static final String SYNCH_PENDING_QUERY_ERROR = Utils.getLocalString("offlineDataSyncError", "Data sync failed");

    private static boolean isSubmitInProgress = false;
    private SnappiiNotification notification;
    private Config config;

    public OfflineSubmitService() {
        super(OfflineSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (isSubmitInProgress) {
            Log.i(TAG, "Submit is already in progress. Don't start another one.");
            return;
        }
        else if (SnappiiApplication.getConfig() == null){
            Log.i(TAG, "Config is null. Can't sync offline data");
            return;
        }

        config = SnappiiApplication.getConfig();
        String packageName = getApplicationContext().getPackageName();
        String appName = Utils.getApplicationName(this, packageName);
        // The notification is built but not shown here; the two steps show it only when they have
        // records or queries to process.
        SnappiiNotification.Builder notificationBuilder = new SnappiiNotification.Builder(getApplicationContext())
                .indeterminateProgress()
                .ongoing(true)
                .setMessage(START_SYNCH_PENDING_QUERY)
                .setTitle(appName);
                notification = notificationBuilder.build();
        boolean result = startSubmitFormData();
        // The non-short-circuit &= runs the synchronization even when the submit step returned
        // false.
        result &= startDatasourceSynchronization();
        // If neither step showed the notification, there was nothing to do, and the run ends
        // silently.
        if (notification.isShown()) {
            SnappiiNotification.Builder builder = new SnappiiNotification.Builder(OfflineSubmitService.this)
                    .setTitle(appName);
            // On success the ongoing progress notification is cancelled before the completion
            // message is posted; on failure the error message is built without that cancel.
            if (result) {
                notification.cancel();
                builder.setMessage(SYNCH_PENDING_QUERY_COMPLETED);
            } else {
                builder.setMessage(SYNCH_PENDING_QUERY_ERROR);
            }
            notification = builder.build();
            notification.show();
        }
    }


    private boolean startDatasourceSynchronization(){
        Context context = SnappiiApplication.getContext();
        return executePendingQueries(context);
    }

    private boolean startSubmitFormData() {
        Context context = SnappiiApplication.getContext();
        return submitOfflineData(context);
    }

    /**
     * Returns true without syncing when a sync is already running or nothing is pending; otherwise
     * returns what startSync reports.
     */
    private synchronized boolean executePendingQueries(Context context) {
        boolean result = true;
        if (!pendingQueriesInProgress) {
            result = true;
            pendingQueriesInProgress = true;
            Log.i(TAG, "executePendingQueries started");
            DatasourceSynchronizer synchronizer = new DatasourceSynchronizer(this, config);
            if (synchronizer.getCount() > 0) {
                if (!notification.isShown()) {
                    notification.show();
                }
                result = synchronizer.startSync();
            }
            pendingQueriesInProgress = false;
        }
        return result;
    }

    /**
     * Returns false when some record is still unfinished after its submit or when an exception is
     * thrown; the exception is logged.
     */
    private synchronized boolean submitOfflineData(Context context) {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        boolean result = true;
        try {
            // When a submit is already running, nothing is done and true is returned.
            if (!isSubmitInProgress) {
                setSubmitInProgress(true);
                List<FormSubmitTaskRecord> list = helper.getUnfinished();
                // An empty list clears the flag and reports success without showing the
                // notification.
                if (list.isEmpty()) {
                    Log.i(TAG, "No items to submit!");
                    setSubmitInProgress(false);
                } else {
                    if (!notification.isShown()) {
                        notification.show();
                    }
                    boolean currentResult = true;
                    Log.i(TAG, "Items to submit: " + list.size());
                    for (FormSubmitTaskRecord data : list) {
                        Log.i(TAG, "submit started");
                        SharedReportListener reportReceiver = new SilentReportListener(data.getFormValue());
                        AsyncFormSubmit submitTask = new AsyncFormSubmit(context, data, true, reportReceiver);
                        // get() blocks this worker thread until the submit task ends, so records
                        // go out one at a time in list order and isFinished is read only after
                        // each one completes.
                        submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
                        Log.i(TAG, "data has been sent");
                        // One unfinished record makes the whole result false but does not stop the
                        // loop: with three records where only the second stays unfinished, true &
                        // false & true gives false.
                        currentResult &= data.isFinished();
                    }
                    if (!currentResult) {
                        result = false;
                    }
                    setSubmitInProgress(false);
                }
            }
        } catch (Exception e) {
            setSubmitInProgress(false);
            result = false;
            Log.e(TAG, e.getMessage(), e);
        } finally {
            helper.close();
        }
        return result;
    }

    public static String getOfflineSubmitIntentAction(Context context) {
        // For a package named com.example.app this gives
        // com.example.app.custom.intent.OFFLINE_SUBMIT.
        String action = context.getApplicationContext().getPackageName() + ".custom.intent.OFFLINE_SUBMIT";
        Log.d(TAG, action);
        return action;
    }

    private synchronized void setSubmitInProgress(boolean isInProgress) {
        isSubmitInProgress = isInProgress;
    }
}
