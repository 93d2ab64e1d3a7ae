package com.solrafen.snappii.submit;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.submit.tasks.FormPrepareTask;
import com.solrafen.snappii.submit.tasks.FormSubmitTask;
import com.solrafen.snappii.submit.tasks.SubmitTask;
import com.solrafen.snappii.submit.tasks.SubmitTasksFactory;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one saved submission (a FormSubmitTaskRecord) in the background. First the prepare steps
 * ready the form value (uploads, radio groups, PDF forms); the first one that fails ends the
 * submission with its result. Then each of the record's actions runs as a submit step. A step that
 * did nothing, as every network step does while offline, gives no result.
 * <p>
 * Afterwards the stored record is brought up to date: when every step succeeded it is marked
 * finished and removed from the outgoing queue; otherwise the actions that succeeded are taken out
 * of it and the rest stays queued for the next try. The reports the steps collected go to the
 * report listener, and the results to onFormSubmitted, both on the main thread.
 * <p>
 * The optional Boolean parameter of execute allows data-source actions to be kept as pending
 * queries when the server cannot be reached (true when not given).
 */
public class AsyncFormSubmit extends AsyncTask<Boolean, Void, List<ActionResult>> {

    private static final String TAG = AsyncFormSubmit.class.getSimpleName();

    private final Context context;
    private final FormSubmitTaskRecord record;
    private final boolean showOfflineMessage;
    private final SharedReportListener reportListener;
    private final List<SharedReport> reports = new ArrayList<>();

    public AsyncFormSubmit(Context context, FormSubmitTaskRecord record, boolean showOfflineMessage) {
        this(context, record, showOfflineMessage, null);
    }

    /**
     * @param showOfflineMessage tell the user with a short message when a submission that was kept
     *                           for later has now been sent
     * @param reportListener     gets the reports the submission produced; may be null
     */
    public AsyncFormSubmit(Context context, FormSubmitTaskRecord record, boolean showOfflineMessage,
                           SharedReportListener reportListener) {
        this.context = context;
        this.record = record;
        this.showOfflineMessage = showOfflineMessage;
        this.reportListener = reportListener;
    }

    @Override
    protected List<ActionResult> doInBackground(Boolean... params) {
        // execute() and execute((Boolean) null) allow pending queries; only execute(false) turns
        // them off.
        boolean allowPendingQueries = params == null || params.length == 0 || params[0] == null || params[0];
        List<ActionResult> results = new ArrayList<>();
        Config config = SnappiiApplication.getConfig();
        SFormValue formValue = record.getFormValue();
        // Returns an empty result list and leaves the record, stored or not, unchanged.
        // onFormSubmitted then shows no message.
        if (config == null || formValue == null) {
            Log.e(TAG, "Nothing to submit: no config or no form value");
            return results;
        }
        Control formControl = getFormControl(config, formValue.getControlId());

        // Submit steps run only when every prepare step succeeded. Otherwise the record is saved
        // unfinished, with all its actions still queued.
        boolean allSucceeded = runPrepareTasks(formValue, formControl, results);
        if (allSucceeded) {
            allSucceeded = runSubmitTasks(allowPendingQueries, formControl, results);
        }
        saveRecord(allSucceeded);
        return results;
    }

    private boolean runPrepareTasks(SFormValue formValue, Control formControl, List<ActionResult> results) {
        List<FormPrepareTask> prepareTasks = SubmitTasksFactory.createPrepareTasks(null, formValue,
                formControl, record.getActions(), false);
        // Stops at the first failing prepare step; the steps after it don't run.
        for (FormPrepareTask task : prepareTasks) {
            if (!runTask(task, results)) {
                return false;
            }
        }
        return true;
    }

    private boolean runSubmitTasks(boolean allowPendingQueries, Control formControl, List<ActionResult> results) {
        List<FormSubmitTask> submitTasks = SubmitTasksFactory.createSubmitTasks(allowPendingQueries, record, formControl);
        boolean allSucceeded = true;
        List<FormAction> doneActions = new ArrayList<>();
        // Unlike the prepare steps, every submit step runs even after one fails.
        for (FormSubmitTask task : submitTasks) {
            if (runTask(task, results)) {
                // A step without an action can't be taken out of the record, so it runs again on
                // the next try.
                if (task.getAction() != null) {
                    doneActions.add(task.getAction());
                }
            } else {
                allSucceeded = false;
            }
        }
        if (!allSucceeded) {
            // Only on a partial failure. The actions that succeeded are removed so a retry doesn't
            // repeat them. On full success the whole record is removed instead.
            record.getActions().getList().removeAll(doneActions);
        }
        return allSucceeded;
    }

    /**
     * Runs one step and keeps its result and reports; a step that throws counts as failed.
     */
    private boolean runTask(SubmitTask task, List<ActionResult> results) {
        try {
            task.run();
        } catch (Exception e) {
            Log.e(TAG, "Submit step failed: " + task.getClass().getSimpleName(), e);
            ActionResult failure = new ActionResult();
            failure.setSuccess(false);
            failure.setResult(e.getMessage());
            results.add(failure);
            return false;
        }
        // A step that did nothing leaves no result and adds nothing here.
        if (task.getResult() != null) {
            results.add(task.getResult());
        }
        if (task.hasReports()) {
            reports.addAll(task.getReports());
        }
        // The step's own flag decides success, not the success value of the result it left.
        return task.isSuccessfullyFinished();
    }

    private void saveRecord(boolean allSucceeded) {
        // Set even on a record that was never stored, because onFormSubmitted reads it.
        record.setFinished(allSucceeded);
        // A record without an id was never stored, so there is nothing in the database to update.
        if (record.getId() == null) {
            return;
        }
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            if (allSucceeded) {
                helper.remove(record.getId());
            } else {
                helper.update(record);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot update the outgoing submission " + record.getId(), e);
        } finally {
            helper.close();
        }
    }

    /**
     * The control whose actions are run: a PDF form control stands for its form.
     */
    private static Control getFormControl(Config config, String controlId) {
        Control control = config.getControlById(controlId);
        // A UniversalForm is kept as it is, even when it also passes the PDF form test.
        if (!(control instanceof UniversalForm) && PdfFormControl.isPdfFormControl(control)) {
            control = PdfFormControl.getPdfControl(control);
        }
        return control;
    }

    @Override
    protected void onPostExecute(List<ActionResult> results) {
        // The listener is called only when at least one report was collected.
        if (reportListener != null && !reports.isEmpty()) {
            reportListener.onReportsReceived(reports);
        }
        onFormSubmitted(results);
    }

    /**
     * Called on the main thread with the results of the steps that ran. Unless overridden, it
     * tells the user when a submission kept for later has now been sent.
     */
    public void onFormSubmitted(List<ActionResult> actionResults) {
        // Shown only when everything was sent and at least one step gave a result.
        if (showOfflineMessage && record.isFinished() && !actionResults.isEmpty()) {
            Toast.makeText(context, Utils.getLocalString("offlineFormSubmitted", "A form saved offline has been sent"),
                    Toast.LENGTH_LONG).show();
        }
    }
}
