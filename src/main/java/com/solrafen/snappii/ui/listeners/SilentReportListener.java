/*
 * Finds the submitted form from the value's control id and accepts either a UniversalForm or the
 * form behind a PDF form control. When the mode saves, it starts one download task per report with
 * only the SAVE action. It returns without doing anything when there are no reports, no config, no
 * matching form, or sharing is off.
 */
package com.solrafen.snappii.ui.listeners;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.asynctask.SharedReportDownloadTask;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SFormValue;

import java.util.EnumSet;
import java.util.List;

/**
 * Report handling for submissions sent in the background (the offline queue): no dialog and no
 * viewer can be shown there, so reports are only downloaded and stored when the form's sharing
 * mode asks for saving.
 */
public class SilentReportListener implements SharedReportListener {

    private final SFormValue formValue;

    public SilentReportListener(SFormValue formValue) {
        this.formValue = formValue;
    }

    @Override
    public void onReportsReceived(List<SharedReport> reports) {
        // Config can be null here, and in that case the method does nothing.
        if (reports == null || reports.isEmpty() || SnappiiApplication.getConfig() == null) {
            return;
        }
        Control control = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
        UniversalForm form = null;
        if (control instanceof UniversalForm) {
            form = (UniversalForm) control;
        } else if (PdfFormControl.isPdfFormControl(control)) {
            form = PdfFormControl.getPdfControl(control);
        }
        if (form == null || !form.isEnableFormReportSharing()) {
            return;
        }
        // The other modes need the user to view or answer, so they are ignored here.
        switch (form.getFormReportSharingMode()) {
            case SAVE:
            case SAVE_OPTIONAL_VIEW:
                for (SharedReport report : reports) {
                    new SharedReportDownloadTask(SnappiiApplication.getContext(), report,
                            EnumSet.of(SharedReport.Action.SAVE), false).execute();
                }
                break;
            default:
                break;
        }
    }
}
