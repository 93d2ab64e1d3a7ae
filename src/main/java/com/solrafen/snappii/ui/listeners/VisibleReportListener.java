/*
 * The switch maps the form's sharing mode to a set of report actions. Reports are either
 * downloaded right away or after a yes/no dialog. Each report gets its own
 * SharedReportDownloadTask, and all tasks of one submission share the same actions.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.asynctask.SharedReportDownloadTask;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Report handling for a form submitted while the user is on screen. The form's sharing mode
 * decides what happens to each report:
 * ALWAYS opens it; SAVE stores it in the reports list; SAVE_OPTIONAL_VIEW stores it and asks
 * whether to open it; BY_USER_CHOICE asks with the form's dialog text whether to open it;
 * BY_INPUT_CHOICE opens it when the form's chosen boolean input holds its yes value.
 */
public class VisibleReportListener implements SharedReportListener {

    /**
     * Used both to build the dialog and to run the download tasks.
     */
    private final Context context;
    private final UniversalForm form;
    private final SFormValue formValue;

    public VisibleReportListener(Context context, UniversalForm form, SFormValue formValue) {
        this.context = context;
        this.form = form;
        this.formValue = formValue;
    }

    @Override
    public void onReportsReceived(final List<SharedReport> reports) {
        // When sharing is off for the form, nothing is downloaded.
        if (reports == null || reports.isEmpty() || !form.isEnableFormReportSharing()) {
            return;
        }
        switch (form.getFormReportSharingMode()) {
            case ALWAYS:
                download(reports, EnumSet.of(SharedReport.Action.VIEW));
                break;
            case SAVE:
                download(reports, EnumSet.of(SharedReport.Action.SAVE));
                break;
            case SAVE_OPTIONAL_VIEW:
                // Yes means save and view; No means save only.
                askToView(reports, Utils.getLocalString("viewReportQuestion", "Do you want to view the report?"),
                        EnumSet.of(SharedReport.Action.SAVE, SharedReport.Action.VIEW),
                        EnumSet.of(SharedReport.Action.SAVE));
                break;
            case BY_USER_CHOICE:
                // Here No passes a null set, so nothing is downloaded.
                askToView(reports, form.getReportDialogText(),
                        EnumSet.of(SharedReport.Action.VIEW), null);
                break;
            case BY_INPUT_CHOICE:
                // This mode asks no question; the submitted input value alone decides.
                if (isChoiceInputYes()) {
                    download(reports, EnumSet.of(SharedReport.Action.VIEW));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only if the configured input is a BooleanInput and its submitted text equals
     * the input's yes value exactly. For example, a yes value of "Yes" does not match a submitted
     * "yes". A missing value gives false.
     */
    private boolean isChoiceInputYes() {
        String inputId = form.getBooleanInputForChoiceId();
        Control input = SnappiiApplication.getConfig().getControlById(inputId);
        SValue value = formValue.getValueByControlId(inputId);
        return input instanceof BooleanInput && value != null
                && ((BooleanInput) input).getYesValue().equals(value.getTextValue());
    }

    /**
     * One question covers all reports of the submission. A null set for "no" downloads nothing.
     */
    private void askToView(final List<SharedReport> reports, String question,
                           final Set<SharedReport.Action> yesActions, final Set<SharedReport.Action> noActions) {
        // The dialog cannot be cancelled, so one of its buttons must be pressed before anything is
        // downloaded.
        new AlertDialog.Builder(context)
                .setMessage(question)
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        download(reports, yesActions);
                    }
                })
                .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (noActions != null) {
                            download(reports, noActions);
                        }
                    }
                })
                .show();
    }

    /**
     * Starts one task per report, each with the same actions, and the tasks run independently of
     * each other.
     */
    private void download(List<SharedReport> reports, Set<SharedReport.Action> actions) {
        for (SharedReport report : reports) {
            new SharedReportDownloadTask(context, report, actions, true).execute();
        }
    }
}
