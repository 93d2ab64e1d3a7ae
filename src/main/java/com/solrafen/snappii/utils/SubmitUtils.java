/*
 * Prepares form submissions and stores them in the outgoing queue. compileSubmitTask builds an
 * unfinished record with creation and update times set to the same moment, a clone of the form
 * value, and the form's actions. saveFormToOutgoing then persists such a record through the form
 * submit task helper.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.values.SFormValue;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SubmitUtils {

    public static final String TAG = SubmitUtils.class.getSimpleName();

    /**
     * SQL errors are logged and reported by a false result. The helper is always closed.
     */
    public static boolean saveFormToOutgoing(Context context, FormSubmitTaskRecord task) {
        // A helper is obtained for each call and closed in the finally block, on success and on
        // failure alike.
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            helper.add(task);
            return true;
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } finally {
            helper.close();
        }

    }

    /**
     * For a control that is not a UniversalForm, whether passed directly or resolved from a PDF
     * form control, the record is returned without any actions.
     */
    public static FormSubmitTaskRecord compileSubmitTask(Control currentControl, SFormValue formValue) {
        FormSubmitTaskRecord formSubmitTaskRecord = new FormSubmitTaskRecord();
        Date now =  Calendar.getInstance().getTime();
        formSubmitTaskRecord.setFinished(false);
        formSubmitTaskRecord.setCreatedAt(now);
        formSubmitTaskRecord.setLastUpdateAt(now);
        // The record stores a clone built with the form's control id, not the passed value itself.
        formSubmitTaskRecord.setFormValue(formValue.clone(formValue.getControlId()));

        Control formControl = currentControl;
        // Checking for UniversalForm first keeps a form that also passes the PDF test from being
        // replaced by PdfFormControl.getPdfControl.
        if (!(formControl instanceof UniversalForm) && PdfFormControl.isPdfFormControl(currentControl)) {
            formControl = PdfFormControl.getPdfControl(currentControl);
        }
        if (formControl instanceof UniversalForm) {
            List<FormAction> actions = ((UniversalForm) formControl).getActions();
            /**
             * add action to send email with form contents
             */
            if(((UniversalForm) formControl).isEnableFormReportSharing() && ((UniversalForm) formControl).getEmailAction() == null && !PdfFormControl.isPdfFormControl(formControl)) {
                FormAction action = new FormAction();
                action.setActionType("email");
                actions.add(action);
            }

            // Copies the actions into the record's own action list.
            formSubmitTaskRecord.getActions().getList().addAll(actions);
        }
        return formSubmitTaskRecord;
    }
}
