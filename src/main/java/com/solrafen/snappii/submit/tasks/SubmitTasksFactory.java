/*
 * Builds the ordered lists of tasks that first prepare and then submit a stored form submission.
 * createPrepareTasks chooses the file upload, radio button and PDF preparation steps.
 * createSubmitTasks sorts the record's actions so login and sign-up come first, then maps each
 * action to a concrete task through createTask. For an advanced control it makes a single data
 * source task instead. The application config and context are passed into the tasks it creates.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SubmitTasksFactory {

    public static final String TAG = SubmitTasksFactory.class.getSimpleName();

    public static List<FormSubmitTask> createSubmitTasks(boolean allowPendingQueries, FormSubmitTaskRecord submitTaskRecord,
                                                         Control formControl) {

        // The sort below reorders this returned list in place.
        List<FormAction> formActions = submitTaskRecord.getActions().getList();
        SFormValue formValue = submitTaskRecord.getFormValue();

        // Collections.sort is stable, so login and sign-up actions move to the front and the rest
        // keep their configured order. For example, email, submitLogin, serverRequest becomes
        // submitLogin, email, serverRequest.
        Collections.sort(formActions, new ActionComparator());

        List<FormSubmitTask> tasks = new ArrayList<>();
        try {
            // A universal form gets one task per action. An advanced control ignores the actions
            // and gets one data source task for its data source id. Any other control gives an
            // empty list.
            if (formControl instanceof UniversalForm) {
                for (FormAction action : formActions) {
                    FormSubmitTask formSubmitTask = createTask(action, formValue, submitTaskRecord.getUserChosenReportType(), allowPendingQueries);
                    tasks.add(formSubmitTask);
                }
            } else if (formControl instanceof AdvancedControl) {
                Log.d(TAG, formControl.toString());
                AdvancedControl advanced = (AdvancedControl) formControl;
                SendToDatasourceTask sendToDatasourceTask = new SendToDatasourceTask(SnappiiApplication.getConfig(), advanced.getDataSourceId(), formValue, allowPendingQueries);
                tasks.add(sendToDatasourceTask);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            tasks = Collections.emptyList();
        }

        return tasks;
    }

    public static List<FormPrepareTask> createPrepareTasks(UploadProgressListener uploadProgressListener,
                                                           SFormValue formValue, Control formControl, Actions formActions,
                                                           boolean isPreview) {
        List<FormPrepareTask> tasks = new ArrayList<>();
        // The upload step comes first and is added only when needToUploadFiles finds a target that
        // is not local.
        if (needToUploadFiles(formControl, formActions)) {
            PrepareUploadFilesTask filesPrepareTask = new PrepareUploadFilesTask(formValue, uploadProgressListener);
            tasks.add(filesPrepareTask);
        }
        // The radio button step is always added, even when no other step is.
        PrepareRadioButtonTask rbPrepareTask = new PrepareRadioButtonTask(formValue, uploadProgressListener);
        tasks.add(rbPrepareTask);

        // PDF preparation comes last and is added only when the form value needs it; isPreview is
        // passed straight to it.
        if (PreparePdfTask.needPrepare(formValue)) {
            PreparePdfTask preparePdfTask = new PreparePdfTask(formValue, uploadProgressListener, isPreview);
            tasks.add(preparePdfTask);
        }

        return tasks;
    }

    public static FormSubmitTask createTask(FormAction action, SFormValue formValue,
                                            FormSubmitTaskRecord.UserChosenReportType userChosenReportType,
                                            boolean allowPendingQueries) throws Exception {
        FormSubmitTask submitTask = null;

        // Checked in this order: login and sign-up, then email, then any data source action, then
        // serverRequest. An action that meets more than one condition gets the first match.
        if (action.getActionType().equals("submitLogin") ||
                action.getActionType().equals("submitSignUp")) {
            submitTask = new SendToLoginSignupTask(action, formValue, SnappiiApplication.getContext());
        } else {
            if (action.getActionType().equals("email")) {
                submitTask = new SendToEmailTask(action, formValue, userChosenReportType);
            } else if (action.isDataSourceAction()) {
                submitTask = new SendToDatasourceTask(SnappiiApplication.getConfig(), action, formValue, allowPendingQueries);
            } else if (action.getActionType().equals("serverRequest")) {
                submitTask = new SendToServerTask(SnappiiApplication.getConfig(), action, formValue);
            }
        }
        // An unknown type raises an exception instead of being skipped, and createSubmitTasks
        // turns that into an empty task list.
        if (submitTask == null) {
            throw new Exception("Unsupported action type: " + action.getActionType());
        }
        return submitTask;
    }

    // Files are uploaded unless everything goes only to local data sources.
    private static boolean needToUploadFiles(Control formControl, Actions formActions) {
        // Offline the answer is always false. For example, an advanced control on a local data
        // source plus one action on another local data source leaves onlyLocal true and returns
        // false. A single email action returns true.
        boolean res = false;
        if (Utils.isConnected()) {
            Config config = SnappiiApplication.getConfig();
            boolean onlyLocal = true;
            if (formControl instanceof AdvancedControl) {
                AdvancedControl advanced = (AdvancedControl) formControl;
                int dataSourceId = advanced.getDataSourceId();
                DataSource dataSource = config.getDataSourceById(dataSourceId);
                if (dataSource != null && dataSource.isRemote()) {
                    onlyLocal = false;
                }
            }
            List<FormAction> formActionList = formActions.getList();
            for (FormAction action : formActionList) {
                // Any action that is not a data source action counts as non-local and ends the
                // scan.
                if (!action.isDataSourceAction()) {
                    onlyLocal = false;
                    break;
                }
                // A data source id that finds no data source is treated as local.
                DataSource dataSource = config.getDataSourceById(action.getDataSourceId());
                if (dataSource != null && dataSource.isRemote()) {
                    onlyLocal = false;
                    break;
                }
            }
            res = !onlyLocal;
        }
        return res;
    }

    private static class ActionComparator implements Comparator<FormAction> {
        @Override
        public int compare(FormAction lhs, FormAction rhs) {
            // Only membership in the login and sign-up group matters. lhs in the group gives -1,
            // rhs in the group gives 1, and two actions in the same group compare equal.
            int res = 0;
            boolean lhsIsLoginOrSignUp = "submitLogin".equals(lhs.getActionType()) || "submitSignUp".equals(lhs.getActionType());
            boolean rhsIsLoginOrSignUp = "submitLogin".equals(rhs.getActionType()) || "submitSignUp".equals(rhs.getActionType());
            if (lhsIsLoginOrSignUp != rhsIsLoginOrSignUp) {
                if (lhsIsLoginOrSignUp) {
                    res = -1;
                } else {
                    res = 1;
                }
            }
            return res;
        }
    }
}
