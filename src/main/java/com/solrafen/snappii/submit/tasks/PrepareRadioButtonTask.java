package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.ui.view.RadioInputManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes each radio group's value the text of its checked radio button and then leaves the single
 * radio buttons out of the submitted value, so the answer of a group is sent once, under the
 * group. Rows of tables are handled the same way.
 */
class PrepareRadioButtonTask extends FormPrepareTask {

    public PrepareRadioButtonTask(SFormValue formValue, UploadProgressListener uploadProgressListener) {
        super(formValue, uploadProgressListener);
    }

    @Override
    public void run() {
        prepare(getFormValue());
        // This step has no failure path; it always reports success.
        setSuccessfullyFinished(true);
    }

    private void prepare(SFormValue formValue) {
        // Runs first, while the single radio buttons are still in the value.
        RadioInputManager.updateGroupsValue(formValue);
        // The ids are collected here and removed after the loop, so the list being iterated does
        // not change during the loop.
        List<String> radioButtonIds = new ArrayList<>();
        for (SValue value : formValue.getValues()) {
            if (value instanceof SRadioInputValue) {
                radioButtonIds.add(value.getControlId());
            } else if (value instanceof STableInputValue) {
                for (SFormValue row : ((STableInputValue) value).getRows()) {
                    // Each table row is handled as a form value of its own, so tables nested in
                    // rows are handled too.
                    prepare(row);
                }
            }
        }
        for (String controlId : radioButtonIds) {
            formValue.removeValueByControlId(controlId);
        }
    }
}
