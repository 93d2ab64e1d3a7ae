package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

/**
 * Select button: recalculates the controls it selects. Those controls are left out of automatic
 * recalculation and change only on this button's request; data source backed ones query again
 * with the current form values. Results go to the enclosing FormView, or into formValue when
 * there is none.
 */
public class SelectButtonClick implements Executor, ControlValueFormulasManager.OnValueRecalculatedListener {

    private final SelectButton selectButton;
    private final View parentView;
    private final List<Control> controls;
    private final SFormValue formValue;

    public SelectButtonClick(Context context, Control control, View parentView, List<Control> controls, SFormValue formValue) {
        // The control passed in must be a SelectButton. It is cast once here.
        this.selectButton = (SelectButton) control;
        this.parentView = parentView;
        this.controls = controls;
        this.formValue = formValue;
    }

    @Override
    public void valueRecalculated(String controlId, String value) {
        if (formValue != null) {
            SValue sValue = formValue.getValueByControlId(controlId);
            if (sValue != null) {
                // A null or "" result marks the value empty.
                sValue.setEmpty(value == null || value.isEmpty());
                sValue.setTextValue(value);
            }
        }
    }

    @Override
    public void execute() {
        // Manual calculations are kept, so the selected controls are found by recalculateControls.
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls, formValue, true);
        // Results go to the FormView so its visible inputs update. Every FormView is expected to
        // implement this listener interface.
        if (parentView instanceof FormView) {
            formulasManager.setValueRecalculatedListener((ControlValueFormulasManager.OnValueRecalculatedListener) parentView);
        } else {
            formulasManager.setValueRecalculatedListener(this);
        }
        // Only the controls this button names are recalculated.
        formulasManager.recalculateControls(selectButton.getSelectControls());
    }
}
