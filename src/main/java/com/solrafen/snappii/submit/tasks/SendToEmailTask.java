/*
 * Submits the form through the requestor's form-submission call for an email action and collects
 * any shared reports from a JSON reply. run works only when connected. It then stores the success
 * flag and the ActionResult, which callers read through the base task's getters. getReports
 * exposes the reports gathered during that call.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

class SendToEmailTask extends FormSubmitTask {

    public static final String TAG = SendToEmailTask.class.getSimpleName();

    /**
     * Reports collected by sendToEmail; each one is tagged with the form's control id before it is
     * added here.
     */
    private List<SharedReport> reports = new ArrayList<>();
    boolean isPreview = false;
    private FormSubmitTaskRecord.UserChosenReportType userChosenReportType;

    public SendToEmailTask(FormAction action, SFormValue formValue, FormSubmitTaskRecord.UserChosenReportType userChosenReportType) {
        super(action, formValue);
        this.userChosenReportType = userChosenReportType;
    }

    @Override
    public void run() {
        // When offline nothing is recorded, so the success flag keeps what it held (false for a
        // fresh task) and the result stays unset.
        if (Utils.isConnected()) {
            ActionResult result = sendToEmail(getFormValue(), userChosenReportType);
            setSuccessfullyFinished(result.isSuccess());
            setActionResult(result);
        }
    }

    private ActionResult sendToEmail(SFormValue formValue, FormSubmitTaskRecord.UserChosenReportType userChosenReportType) {
        Log.d(TAG, "Send to email: " + formValue.toString());

        ActionResult result = new ActionResult();
        try {
            String res = getRequestor().submitForm(getAction(), formValue, userChosenReportType, null);

            boolean success;
            // A reply that looks like JSON gets its success from the parser's reading of it. Any
            // other reply counts as a failure and is kept as the result text for the caller.
            if (Utils.maybeJson(res)) {
                success = JsonResponseParser.isResultSuccess(res);
                List<SharedReport> reports = JsonResponseParser.parseShareReportResponse(res);
                for (SharedReport report : reports) {
                    report.formId = formValue.getControlId();
                }
                this.reports.addAll(reports);
            } else {
                success = false;
                result.setResult(res);
            }
            result.setSuccess(success);
            if (!success) {
                Log.w(TAG, res);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result.setSuccess(false);
            result.setResult(e.getMessage());
        }

        return result;
    }

    @Override
    public boolean hasReports() {
        // Returns true even when the call failed or no reports were parsed, so getReports may
        // return an empty list.
        return true;
    }

    @Override
    public List<SharedReport> getReports() {
        return reports;
    }
}
