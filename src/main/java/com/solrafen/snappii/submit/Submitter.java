/*
 * Submits a filled form: it compiles a submit task from the control and its value, then hands it
 * to an online or offline implementation depending on connectivity at that moment. In edit mode
 * with no datasource item, submit() first drops datasource actions from the task. It may then ask
 * the user for a report format before starting. Online, the record is saved to outgoing and run in
 * the background. Offline, non-command datasource actions are split into a copy that runs at once,
 * while the rest is saved and run through submitOffline. Listener callbacks go from start, to
 * finished (also used for errors), to doAfterSubmit after success.
 */
package com.solrafen.snappii.submit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.activities.FormSubmitResultsHandler;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.listeners.VisibleReportListener;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds the inputs for one submission. Each submit() call builds a fresh implementation and copies
 * the listener into it, so setSubmissionListener must be called before submit() for callbacks to
 * arrive.
 */
public class Submitter {
    
    private static final String TAG = Submitter.class.getSimpleName();
    
    /**
     * Callbacks fired around a submission. Errors are also reported through onSubmissionFinished,
     * and doAfterSubmit is called only on the success paths.
     */
    public interface SubmissionListener {
        void onSubmissionStarted();
        
        void onSubmissionFinished();
        
        /**
         * Called after onSubmissionFinished on each success path, so a listener sees finished
         * before this.
         */
        void doAfterSubmit();
    }
    
    private final Context context;
    
    private final Control control;
    
    private final SFormValue formValue;
    
    /**
     * Stored and passed unchanged to the implementation built at submit time.
     */
    private FormView.Type formType;
    
    /**
     * May be null; every place that fires a callback checks for null first.
     */
    private SubmissionListener submissionListener;
    
    public Submitter(final Context context, final Control control, final SFormValue formValue, FormView.Type formType) {
        this.context = context;
        this.control = control;
        this.formValue = formValue;
        this.formType = formType;
    }

    public void submit() {
        // A new task record is compiled on every call, so stripping actions below does not affect
        // later submissions.
        final FormSubmitTaskRecord compiledTask = SubmitUtils.compileSubmitTask(control, formValue);
        // mode 2 is the edit mode
        if ( formValue.getMode() == 2 && formValue.getDatasourceItem() == null ) {
            // ListIterator.remove deletes during the walk without a
            // ConcurrentModificationException. Non-datasource actions stay and still run.
            ListIterator<FormAction> iterator = compiledTask.getActions().getList().listIterator();
            while (iterator.hasNext()) {
                FormAction action = iterator.next();
                if ( action.isDataSourceAction() ) {
                    iterator.remove();
                    Log.i(TAG, "Refuse to submit to dataSource. Have not proper dataSource item with EDIT mode.");
                }
            }
        }

        // The record must be set before the format dialog can call setReportFormat, which writes
        // into this record.
        final SubmitterImpl impl = getImplementation();
        impl.setFormSubmitRecord(compiledTask);
        // When the dialog is shown, submission starts only from its OK button. Closing it another
        // way starts nothing and fires no listener callback.
        if ( needUserFormatChoice() ) {
            askFormatAndStart(impl);
        } else {
            startSubmission(impl);
        }
    }

    /**
     * Connectivity is checked here, once per submit. If the connection drops later, the chosen
     * implementation does not switch.
     */
    private SubmitterImpl getImplementation() {
        SubmitterImpl result;
        if (Utils.isConnected()) {
            result = new OnlineSubmitterImpl(context, control, formValue, formType);
        } else {
            result = new OfflineSubmitterImpl(context, control, formValue, formType);
        }
        result.setSubmissionListener(submissionListener);
        return result;
    }
    
    /**
     * Offers Excel, PDF and Both, with Both preselected. The checked index plus one is mapped to a
     * report type: Excel 0 becomes fromValue(1), PDF 1 becomes 2, and Both 2 becomes 3.
     */
    private void askFormatAndStart(final SubmitterImpl submitterImpl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(Utils.getLocalString("chooseFormatDialogTitle", "Choose format of report"));

        CharSequence[] reportTypesList = {Utils.getLocalString("xlsFormat","Excel"),
                Utils.getLocalString("pdfFormat","PDF"),
                Utils.getLocalString("bothFormat","Both")};
        int checkedItem = 2; // Both

        // No item listener is set; the choice is read from the list view only when OK is pressed.
        builder.setSingleChoiceItems(reportTypesList, checkedItem, null);
        builder.setPositiveButton(Utils.getLocalString("OkButton","Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int selectedItemPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                submitterImpl.setReportFormat(FormSubmitTaskRecord.UserChosenReportType.fromValue(selectedItemPosition + 1));
                startSubmission(submitterImpl);
                dialog.dismiss();
            }
        });
        builder.show();
    }
    
    /**
     * Applies only to a UniversalForm that allows a format choice. With sharing enabled,
     * BY_INPUT_CHOICE mode asks only when the chosen boolean input holds its yes value, and every
     * other sharing mode always asks. With sharing disabled, it asks when some email TextInput
     * marked to send a data copy has a non-empty value. For example, an empty copy-email field
     * means no dialog.
     */
    private boolean needUserFormatChoice() {
        if (control instanceof UniversalForm) {
            final UniversalForm formControl = (UniversalForm)control;
            if (formControl.isAllowUserChooseFormat()) {
                if (formControl.isEnableFormReportSharing()) {
                    if (formControl.getFormReportSharingMode() == UniversalForm.FormReportSharingMode.BY_INPUT_CHOICE) {
                        String inputId = formControl.getBooleanInputForChoiceId();
                        Config config = SnappiiApplication.getConfig();
                        BooleanInput input = (BooleanInput)config.getControlById(inputId);
                        String value = formValue.getValueByControlId(inputId).getTextValue();
                        // Plain string equality with the yes value, so any other text, including a
                        // no value, returns false.
                        return input.getYesValue().equals(value);
                    }
                    return true;
                } else {
                    // Scans controls on every page of the current mode, not only the visible page.
                    for (Control c: getAllControls()) {
                        if ((c instanceof TextInput) && ((TextInput)c).getDataType() == DataType.EMAIL) {
                            if (((TextInput)c).isSendDataCopy()) {
                                String controlId = c.getControlId();
                                if (!formValue.getValueByControlId(controlId).isEmpty()) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * onSubmissionStarted fires before the implementation's submit, so it always comes before any
     * finished callback.
     */
    private void startSubmission(final SubmitterImpl submitterImpl) {
        fireSubmissionStarted();
        submitterImpl.submit();
    }

    private void fireSubmissionStarted() {
        if (submissionListener != null) {
            submissionListener.onSubmissionStarted();
        }
    }
    
    public void setSubmissionListener(SubmissionListener submissionListener) {
        this.submissionListener = submissionListener;
    }
    
    private Context getContext() {
        return context;
    }

    /**
     * Used when there is no connection. Actions that need the datasource right away are run
     * immediately from a copy of the record. Everything else is saved to outgoing and handed to
     * AsyncFormSubmit through submitOffline.
     */
    private static class OfflineSubmitterImpl extends SubmitterImpl {
        public OfflineSubmitterImpl(Context context, Control control, SFormValue formValue, FormView.Type formType) {
            super(context, control, formValue, formType);
        }

        public void submit() {
            final FormSubmitTaskRecord formSubmitRecord = getFormSubmitRecord();
            Actions actions = formSubmitRecord.getActions();
            
            boolean isDatasourceAction = false;
            boolean isOtherActions = false;
            boolean isPdfAction = false;
           
            // Any single PDF form value marks the whole record as PDF. The record is then not
            // split and goes straight to processOtherActions.
            for (SValue value: formSubmitRecord.getFormValue().getValues()) {
                if (value instanceof SPdfFormValue) {
                    isPdfAction = true;
                }
            }
            
            // A datasource action counts as datasource only when it is not in command mode;
            // command-mode ones count as other actions. For example, [DS, DS-command, Email] gives
            // both flags true.
            for (FormAction action: actions.getList()) {
                if (action.isDataSourceAction() && !action.isUseCommandMode()) {
                    isDatasourceAction = true;
                } else {
                    isOtherActions = true;
                }
            }

            if (isDatasourceAction && !isPdfAction) {
                // The copy is taken before the original loses its datasource actions. In the
                // example above, the copy keeps DS and DS-command and drops Email, while the
                // original keeps only Email.
                final FormSubmitTaskRecord dsFormSubmitRecord = new FormSubmitTaskRecord(formSubmitRecord);
                clearActionsExceptDatasource(dsFormSubmitRecord);
                removeDatasourceAction(formSubmitRecord);

                // The return value is not checked here, unlike in processOtherActions.
                SubmitUtils.saveFormToOutgoing(getContext(), dsFormSubmitRecord);

                final Runnable afterDatasourceSubmit;
                // All actions cleared out. No process needed
                if ( !isOtherActions ) {
                    afterDatasourceSubmit = new Runnable() {
                        @Override
                        public void run() {
                            fireSubmissionFinished();
                            doAfterSubmit();
                        }
                    };
                } else {
                    afterDatasourceSubmit = new Runnable() {
                        @Override
                        public void run() {
                            // In this branch no PDF value exists and other actions exist, so these
                            // flags are fixed.
                            processOtherActions(formSubmitRecord, true, false);
                        }
                    };
                }

                // If the datasource results report an error, this runnable is not run, so the
                // remaining actions are never saved or submitted.
                submitToDatasource(dsFormSubmitRecord, afterDatasourceSubmit);
            } else {
                // The whole record is handled here with all its actions, including command-mode
                // datasource ones. When a PDF value is present, pending datasource queries are
                // disallowed.
                processOtherActions(formSubmitRecord, isOtherActions, isPdfAction);
            }
        }

        private void processOtherActions(final FormSubmitTaskRecord formSubmitRecord, final boolean isOtherActions,
                final boolean isPdfAction) {
            // With neither flag set (no actions and no PDF value), nothing is saved and no
            // listener callback fires.
            if ( isOtherActions || isPdfAction) {
                // If saving fails, the user sees an alert, the listener gets the error callback,
                // and no submission runs.
                if (!SubmitUtils.saveFormToOutgoing(getContext(), formSubmitRecord)) {
                    Utils.showAlertMessage(Utils.getLocalString("error", "Error"), getContext());
                    fireSubmissionError();
                    return;
                }
                // When messages are on, sending waits for the user to press OK in a non-cancelable
                // notice. Otherwise isShowMessages() is false here, so AsyncFormSubmit is told not
                // to show its offline message.
                if (isShowMessages()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("submitFormInOfflineMode", "No Internet Connection. Data will be sent automatically next time you run the app."))
                            .setCancelable(false)
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // A PDF value turns off pending datasource queries for this
                                    // run.
                                    submitOffline(!isPdfAction, true);
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    submitOffline(!isPdfAction, isShowMessages());
                }
            }
        }

        /**
         * Keeps datasource actions and any command-mode action, and removes everything else from
         * the copy.
         */
        private void clearActionsExceptDatasource(FormSubmitTaskRecord dsFormSubmitRecord) {
            Iterator<FormAction> actionIterator = dsFormSubmitRecord.getActions().getList().iterator();
            while ( actionIterator.hasNext() ) {
                FormAction action = actionIterator.next();
                if ( !action.isDataSourceAction() && !action.isUseCommandMode() )
                    actionIterator.remove();
            }
        }

        /**
         * Removes every datasource action, command mode or not, because the copy made in submit()
         * already carries them.
         */
        private void removeDatasourceAction(FormSubmitTaskRecord formSubmitRecord) {
            Iterator<FormAction> actionIterator = formSubmitRecord.getActions().getList().iterator();
            while ( actionIterator.hasNext() ) {
                FormAction action = actionIterator.next();
                if ( action.isDataSourceAction() ) {
                    actionIterator.remove();
                }
            }
        }

        /**
         * Finished and doAfterSubmit fire right after execute, without waiting for AsyncFormSubmit
         * to complete.
         */
        private void submitOffline(final boolean allowPendingDatasourceQueries, final boolean fShowOfflineMsg) {
            final AsyncFormSubmit submiter = new AsyncFormSubmit(getContext(), getFormSubmitRecord(), fShowOfflineMsg);
            submiter.execute(allowPendingDatasourceQueries);
            fireSubmissionFinished();
            doAfterSubmit();
        }

        /**
         * Results are handled without user messages. On success it runs afterSubmitRunnable, or
         * fires finished and doAfterSubmit if the runnable is null. On error it only fires the
         * error callback.
         */
        private void submitToDatasource(FormSubmitTaskRecord formSubmitTaskRecord, final Runnable afterSubmitRunnable) {
            final AsyncFormSubmit asyncFormSubmit = new AsyncFormSubmit(getContext(), formSubmitTaskRecord, false, null) {
                @Override
                public void onFormSubmitted(List<ActionResult> actionResults) {
                    final FormSubmitResultsHandler formSubmitResultsHandler =
                            new FormSubmitResultsHandler(getContext(), getControl(), actionResults);
                    formSubmitResultsHandler.setShowMessages(false);
                    formSubmitResultsHandler.setHandleListener(new FormSubmitResultsHandler.HandleListener() {
                        @Override
                        public void onHandled() {
                            if (afterSubmitRunnable != null) {
                                afterSubmitRunnable.run();
                            } else {
                                fireSubmissionFinished();
                                doAfterSubmit();
                            }
                        }

                        @Override
                        public void onError() {
                            fireSubmissionError();
                        }
                    });
                    formSubmitResultsHandler.handle(getContext());
                }
            };

            asyncFormSubmit.execute();
        }

    }

    /**
     * Used when connected: the record is saved to outgoing and then run in the background. Results
     * are shown according to the form's own message setting.
     */
    private static class OnlineSubmitterImpl extends SubmitterImpl {
        public OnlineSubmitterImpl(Context context, Control control, SFormValue formValue, FormView.Type formType) {
            super(context, control, formValue, formType);
        }

        public void submit() {
            // The record is saved before the run starts and before AsyncFormSubmit receives it.
            SubmitUtils.saveFormToOutgoing(getContext(), getFormSubmitRecord());
            runSubmitTaskOnline(getFormSubmitRecord());
        }

        private void runSubmitTaskOnline(final FormSubmitTaskRecord formSubmitTaskRecord) {
            runSubmitTaskOnline(formSubmitTaskRecord, true);
        }
        
        protected void runSubmitTaskOnline(final FormSubmitTaskRecord formSubmitTaskRecord, final boolean doAfterSubmit) {
            // Stays null for controls that are neither a UniversalForm nor a PDF form, so no
            // report listener is attached.
            SharedReportListener reportListener = null;
            final Control control = getControl();
            final SFormValue formValue = getFormValue();
            if (control instanceof UniversalForm) {
                reportListener = new VisibleReportListener(getContext(), (UniversalForm) control, formValue);
            } else if (PdfFormControl.isPdfFormControl(control)) {
                reportListener = new VisibleReportListener(getContext(), PdfFormControl.getPdfControl(control), formValue);
            }
            final AsyncFormSubmit afs = new AsyncFormSubmit(getContext(), formSubmitTaskRecord, false, reportListener) {
                @Override
                public void onFormSubmitted(List<ActionResult> results) {
                    final FormSubmitResultsHandler formSubmitResultsHandler =
                            new FormSubmitResultsHandler(getContext(), control, results);
                    formSubmitResultsHandler.setShowMessages(isShowMessages());
                    formSubmitResultsHandler.setHandleListener(new FormSubmitResultsHandler.HandleListener() {
                        @Override
                        public void onHandled() {
                            fireSubmissionFinished();
                            // The single-argument overload always passes true; false skips
                            // doAfterSubmit but still fires finished.
                            if (doAfterSubmit) {
                                doAfterSubmit();
                            }
                        }

                        @Override
                        public void onError() {
                            fireSubmissionError();
                        }
                    });
                    formSubmitResultsHandler.handle(getContext());
                }
            };
            afs.execute();
        }
    }

    /**
     * Shared state and listener helpers for both paths. The listener and the record are set after
     * construction, by getImplementation and submit().
     */
    private static abstract class SubmitterImpl {

        private Context context;

        private Control control;

        private SFormValue formValue;

        private FormView.Type formType;
        
        private FormSubmitTaskRecord formSubmitRecord;

        private SubmissionListener submissionListener;

        public SubmitterImpl(Context context, Control control, SFormValue formValue, FormView.Type formType) {
            this.context = context;
            this.control = control;
            this.formValue = formValue;
            this.formType = formType;
        }

        public void setSubmissionListener(SubmissionListener submissionListener) {
            this.submissionListener = submissionListener;
        }

        /**
         * Defaults to true for controls that are neither a UniversalForm nor a PDF form.
         */
        protected boolean isShowMessages() {
            boolean showMessages = true;
            if (control instanceof UniversalForm) {
                showMessages = ((UniversalForm)control).isShowMessages();
            } else if (PdfFormControl.isPdfFormControl(control)) {
                showMessages = PdfFormControl.getPdfControl(control).isShowMessages();
            }
            return showMessages;
        }
        
        public abstract void submit();

        public void setFormSubmitRecord(FormSubmitTaskRecord formSubmitRecord) {
            this.formSubmitRecord = formSubmitRecord;
        }

        /**
         * Must be called after setFormSubmitRecord, because it writes into that record.
         */
        public void setReportFormat(FormSubmitTaskRecord.UserChosenReportType reportFormat) {
            formSubmitRecord.setUserChosenReportType(reportFormat);
        }

        protected FormSubmitTaskRecord getFormSubmitRecord() {
            return formSubmitRecord;
        }

        protected void fireSubmissionFinished() {
            if (submissionListener != null) {
                submissionListener.onSubmissionFinished();
            }
        }

        /**
         * Errors reach the listener as onSubmissionFinished; doAfterSubmit is not called on error.
         */
        protected void fireSubmissionError() {
            if (submissionListener != null) {
                submissionListener.onSubmissionFinished();
            }
        }

        protected void doAfterSubmit() {
            if (submissionListener != null) {
                submissionListener.doAfterSubmit();
            }
        }
        
        protected Context getContext() {
            return context;
        }

        protected Control getControl() {
            return control;
        }

        protected SFormValue getFormValue() {
            return formValue;
        }
        
    }    
    
    /**
     * Flattens the pages for the form value's mode into one list, keeping page order. The list is
     * empty when there are no pages.
     */
    private List<Control> getAllControls() {
        List<List<Control>> allPages = control.getPages(formValue.getMode());
        List<Control> controls = new ArrayList<Control>();
        for ( List<Control> pages: allPages ) {
            controls.addAll(pages);
        }
        return controls;
    }    
}
