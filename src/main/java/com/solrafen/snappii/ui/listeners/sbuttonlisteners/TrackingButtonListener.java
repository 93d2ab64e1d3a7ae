/*
 * Toggles a geotracking session for a tracking button. When GeotrackingManager reports no services
 * running for the control, the enclosing form is validated. A new session record is then added to
 * the button's data source on a background thread, and the services are started with the session
 * id read back from the server. When services are running, it stops them, cancels the ongoing
 * notification and closes active sessions in the background. Session field values come from
 * evaluating each data mapping's formula against the current form values.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.TrackingDataMapping;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.service.geotracking.GeotrackingManager;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.CustomProgressDialog;
import com.solrafen.snappii.ui.view.STrackingButtonView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.NotificationBuilder;
import com.solrafen.snappii.utils.Utils;
import com.xfusion_media.oregon_athletics.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackingButtonListener implements Executor {
    public static final String TAG = TrackingButtonListener.class.getSimpleName();

    private Context context;
    /**
     * Only a FormView parent is validated and supplies mapped values; any other parent passes
     * validation and sends an empty value map.
     */
    private View parentView;
    private TrackingButton button;
    private STrackingButtonView view;

    public TrackingButtonListener(Context context, View parentView, STrackingButtonView view, TrackingButton button) {
        this.context = context;
        this.parentView = parentView;
        this.view = view;
        this.button = button;
    }

    @Override
    public void execute() {

        // The same button both starts and stops, so the running state decides the branch on each
        // tap.
        boolean isRunning = GeotrackingManager.checkTrackingServicesAreRunning(context, button.getControlId());
        if (!isRunning){
            ValidationResult validationResult = validateForm();

            // Only status 0 counts as passing; any other status shows the result's message instead
            // of starting.
            if (validationResult.getStatus() == 0) {
                startServices(false);
            } else {
                showValidationError(validationResult);
            }
        }else {
            stopServices();
        }
    }

    private void showValidationError(ValidationResult validationResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The validation message is treated as a localization key, not displayed text.
        builder.setMessage(Utils.getLocalString(validationResult.getMessage()))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A parent that is not a FormView is not validated, so it always yields ValidationResult.OK.
     */
    private ValidationResult validateForm() {
        return (parentView instanceof FormView)
                ? ((FormView) parentView).formValidate()
                : ValidationResult.OK;
    }

    /**
     * Skips form validation, the progress dialog and the GPS prompt. If services already run, it
     * only refreshes the view so its state matches.
     */
    public void startQuiet() {
        boolean isRunning = GeotrackingManager.checkTrackingServicesAreRunning(context, button.getControlId());
        if (!isRunning){
            startServices(true);
        }else {
            view.refresh();
        }
    }

    /**
     * Shown after a non-quiet start, when tracking is already being started; Yes only opens the
     * system location settings and nothing here checks what the user chose there.
     */
    private void askForGps(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Location Manager");
        builder.setMessage("Would you like to enable GPS?");
        // Yes-button

        builder.setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent gpsSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(gpsSettingsIntent);
            }
        });
        // No-button
        builder.setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        //Builds the dialog
        builder.create().show();
    }

    /**
     * The services and the notification are stopped at once on the UI thread. Closing sessions
     * needs the data source, so it runs in the background and a failure is only logged.
     * view.refresh runs before that background work finishes.
     */
    private void stopServices(){
        Toast.makeText(context, "Stopping geotracking", Toast.LENGTH_SHORT).show();
        GeotrackingManager.stopTrackingServices(context, button.getControlId());
        cancelNotification();

        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    closeActiveSessions(button.getDatasourceId());
                } catch (IOException e) {
                    Log.w(TAG, "cannot close prev sessions", e);
                }
                return null;
            }
        }.execute();
        view.refresh();
    }

    /**
     * In quiet mode the view is disabled during the request instead of showing a dialog, and its
     * earlier enabled state is restored afterwards.
     */
    private void startServices(final boolean quiet){
        new AsyncTask<Void,Void,String>(){
            private CustomProgressDialog progressDialog;
            private Exception exception;
            private boolean oldViewEnabled = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (!quiet){
                    progressDialog = CustomProgressDialog.show((Activity)context,
                            Utils.getLocalString("waitPlease", "Wait please"), true);
                }else {
                    oldViewEnabled = view.isEnabled();
                    view.setEnabled(false);
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                final int dataSourceId = button.getDatasourceId();
                // On failure the empty string is returned, but onPostExecute checks the exception
                // field first, so services never start with it.
                String s ="";
                try {
                    s = openNewSession(dataSourceId);
                } catch (Exception e) {
                    Log.e("TrackingButtonListener", "on Start geotracking", e);
                    // Stored for onPostExecute, which runs on the UI thread after this method
                    // returns.
                    exception = e;
                }
                return s;
            }

            @Override
            protected void onPostExecute(String s) {
                if (!quiet){
                    // progressDialog is only created when quiet is false, so this dismiss is
                    // guarded by the same flag.
                    progressDialog.dismiss();
                    // The GPS check happens whether or not the session opened successfully.
                    if (!isGpsEnabled()){
                        askForGps();
                    }
                }else {
                    view.setEnabled(oldViewEnabled);
                }

                if (exception != null){
                    Toast.makeText(context, "Error while starting geotracking", Toast.LENGTH_SHORT).show();
                }else {
                    // The session id from the server is handed to the services, tying the tracking
                    // data to the new session record.
                    GeotrackingManager.startTrackingServices(context, button, s);
                    if (button.isShowNotification()) createNotification();
                    Toast.makeText(context, "Started geotracking", Toast.LENGTH_SHORT).show();
                }
                view.refresh();
            }
        }.execute();

    }

    /**
     * Takes two round trips: add a session row, then select it by its primary key to read the
     * sessionId column. Both queries forbid cached data, and a result served from cache counts as
     * failure, so no session is created while offline. The select must return exactly one item:
     * zero or two items both throw.
     */
    private String openNewSession(int dataSourceId) throws Exception {
        AddDataQuery addSessionQuery = new AddDataQuery();
        addSessionQuery.setDataSourceId(dataSourceId);
        addSessionQuery.setValues(getMappedValues());
        addSessionQuery.setCanBePerformedOnCachedData(false);

        DataSourceAddResult result = DataSourceManager.getInstance().add(addSessionQuery);

        if (!result.isSuccess() || result.isOnCachedData()) throw new IOException("Cannot access remote server");

        String sessionPrimaryKey = result.getSnappiiPrimaryKey();

        SelectDataQuery getSessionInfoQuery = DataSourceUtils.composeForPrimaryKey(
                dataSourceId, sessionPrimaryKey);
        getSessionInfoQuery.setCanBePerformedOnCachedData(false);

        final DataSourceSelectResult sessionSelectResult = DataSourceManager.getInstance()
                .selectSync(getSessionInfoQuery);

        if (!sessionSelectResult.isSuccess() || sessionSelectResult.isOnCachedData()
                || sessionSelectResult.getItems().size() != 1) {
            throw new IOException("Cannot get session info from remote server");
        }

        DatasourceItem session = sessionSelectResult.getItems().get(0);
        return session.getRawValues().get("sessionId");
    }

    /**
     * An unsuccessful update result only logs a warning and does not throw, so stopping never
     * fails because of it.
     */
    private void closeActiveSessions(int dataSourceId) throws IOException {
        UpdateDataQuery closePrevSessionsQuery =
                DataSourceUtils.getCloseActiveGeotrackingSessionQuery(dataSourceId);
        DataSourceUpdateResult closeSessionsResult =
                DataSourceManager.getInstance().update(closePrevSessionsQuery);

        if (!closeSessionsResult.isSuccess()) {
            Log.w(TAG, "cannot close prev sessions");
        }
    }

    /**
     * Builds one CalculatedField per data mapping, named and identified by the mapping's field id
     * and carrying its formula. The formulas manager can then evaluate mapping formulas just like
     * form fields.
     */
    private List<Control> getFakeCalculatedFieldsForMapping() {
        List<Control> result = new ArrayList<Control>();
        for (TrackingDataMapping mapping: button.getDataMapping()) {
            CalculatedField stub = new CalculatedField(mapping.getFieldId());
            stub.setName(mapping.getFieldId());
            stub.setFormula(mapping.getFormula());
            result.add(stub);
        }
        return result;
    }

    private Map<String, String> getMappedValues(){
        final Map<String, String> result = new HashMap<String, String>();
        if (parentView instanceof FormView) {
            FormView formView = (FormView) parentView;

            // Copied into a new ArrayList so that appending the mapping fields does not alter the
            // form's own control list.
            List<Control> allControls = new ArrayList<Control>(formView.getControl().getControls());
            allControls.addAll(getFakeCalculatedFieldsForMapping());

            ControlValueFormulasManager formulasManager
                    = new ControlValueFormulasManager(allControls, formView.getValue());
            // Keeps only recalculated values whose id equals a mapping field id. Example: with
            // mappings "lat" and "note", a recalculated "lat" of "44.0" is stored, while a form
            // control "name" is recalculated but dropped. A later recalculation of the same id
            // overwrites the earlier value.
            formulasManager.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
                @Override
                public void valueRecalculated(String controlId, String value) {

                    for (TrackingDataMapping mapping: button.getDataMapping()) {
                        if (mapping.getFieldId().equals(controlId)){
                            result.put(controlId, value);
                        }
                    }
                }
            });
            // The returned map holds whatever values the listener received by the time
            // recalculateAll returns.
            formulasManager.recalculateAll();
        }
        return result;
    }

    private void createNotification(){
        // The notification's action broadcasts to GeotrackingManager.Receiver with the control and
        // data source ids, so tracking can be stopped without opening the app.
        final Intent cancelIntent = new Intent(context, GeotrackingManager.Receiver.class);
        cancelIntent.setAction("com.solrafen.snappii.service.geotracking.GeotrackingManager.STOP_GEOTRACKING");
        cancelIntent.putExtra("control-id", button.getControlId());
        cancelIntent.putExtra("datasource-id", button.getDatasourceId());
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
        // replace its extras with the latest button's ids.
        final PendingIntent pendingCancel = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Notification notification = NotificationBuilder.build(context, R.drawable.notification_icon,
                Utils.getLocalString("geotrackingOn", "Geotracking service switched on"),
                Utils.getLocalString("geotrackingOn", "Geotracking service switched on"),
                Utils.getLocalString("switchOff", "Switch Off"),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                System.currentTimeMillis(),
                pendingCancel,
                true);

        // Ongoing and no-clear, so the user cannot swipe it away and must use the Switch Off
        // action or the button.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 248 is shared with cancelNotification. All tracking buttons therefore use
        // one notification slot: posting replaces it, and cancelling removes it whichever button
        // is stopped.
        mNotificationManager.notify(248, notification);
    }

    private void cancelNotification(){
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        mNotificationManager.cancel(248);
    }

    private boolean isGpsEnabled(){
        // Reads the comma-separated list of allowed location providers; null counts as no
        // providers, and any entry containing "gps" returns true.
        final  String provider =  Settings.System.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return (provider != null ? provider : "").contains("gps");
    }
}
