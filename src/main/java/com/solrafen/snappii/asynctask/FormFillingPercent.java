package com.solrafen.snappii.asynctask;

import android.os.AsyncTask;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Works out in the background how much of a form is filled in and shows it, e.g. "40%", in the
 * given view (none: nothing is shown). Counted are the inputs the user fills in whose values are
 * not hidden or switched off; a radio group counts once, calculated fields and charts not at all.
 * A form without such inputs is 100% filled.
 */
public class FormFillingPercent extends AsyncTask<Void, Void, Integer> {

    private final List<Control> controls;
    private final SFormValue formValue;
    private final TextView percentView;

    public FormFillingPercent(List<Control> controls, SFormValue formValue, TextView percentView) {
        // A copy, so changes to the caller's list do not reach the background thread.
        this.controls = new ArrayList<>(controls);
        this.formValue = formValue;
        this.percentView = percentView;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int counted = 0;
        int filled = 0;
        for (Control control : controls) {
            if (!(control instanceof FormInput) || control instanceof RadioInput
                    || control instanceof CalculatedField || control instanceof ChartControl) {
                continue;
            }
            SValue value = formValue != null ? formValue.getValueByControlId(control.getControlId()) : null;
            // A value that is switched off leaves both counts. A missing value is counted as
            // empty.
            if (value != null && !value.isEnabled()) {
                continue;
            }
            counted++;
            if (value != null && !value.isEmpty()) {
                filled++;
            }
        }
        // With nothing counted the result is 100, and no division takes place. Otherwise the
        // result is rounded: 2 of 5 gives 40, 2 of 3 gives 66.7, which becomes 67.
        return counted == 0 ? 100 : Math.round(filled * 100f / counted);
    }

    @Override
    protected void onPostExecute(Integer percent) {
        // Runs on the main thread, after doInBackground.
        if (percentView != null) {
            percentView.setText(percent + "%");
        }
    }
}
