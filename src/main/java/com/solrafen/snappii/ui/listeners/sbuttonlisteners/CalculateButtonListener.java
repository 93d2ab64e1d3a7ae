/*
 * Runs a calculate button's formulas over the form's controls. Each execute builds a new
 * ControlValueFormulasManager and recalculates only the fields listed by the button. Each result
 * goes to the parent FormView when the parent is one; otherwise it goes to this object, which
 * writes it into the form value.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

public class CalculateButtonListener implements Executor, ControlValueFormulasManager.OnValueRecalculatedListener {
    private CalculateButton calculateButton;
    private List<Control> controls;
    private View parentView;
    private SFormValue formValue;

    public CalculateButtonListener(CalculateButton calculateButton, View parentView,
            List<Control> controls, SFormValue formValue) {
        this.calculateButton = calculateButton;
        this.parentView = parentView;
        this.controls = controls;
        this.formValue = formValue;
    }

    @Override
    public void valueRecalculated(String controlId, String value) {
        // With no form value the result is dropped; otherwise the control's value is marked
        // non-empty and given the text, so a result of "42" becomes that control's text value.
        if (formValue != null) {
            SValue sValue = formValue.getValueByControlId(controlId);
            sValue.setEmpty(false);
            sValue.setTextValue(value);
        }
    }

    @Override
    public void execute() {
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls,
                formValue, true);

        // A FormView parent takes the results instead of this object; the cast requires FormView
        // to implement OnValueRecalculatedListener.
        if (parentView instanceof FormView) {
            formulasManager.setValueRecalculatedListener((ControlValueFormulasManager.OnValueRecalculatedListener) parentView);
        } else {
            formulasManager.setValueRecalculatedListener(this);
        }

        formulasManager.recalculateControls(calculateButton.getCalculatedFieldsId());
    }
}
