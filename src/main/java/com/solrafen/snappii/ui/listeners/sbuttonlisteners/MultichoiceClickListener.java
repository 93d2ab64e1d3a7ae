package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

/**
 * Opens the choice dialog of a multiple-choice list. The list's server filter first takes the
 * current values of the form fields it names, so the choices match what is filled in.
 */
public class MultichoiceClickListener implements Executor {

    private final String controlId;
    private final List<Control> controls;
    private final SView view;
    private final SFormValue formValue;

    public MultichoiceClickListener(String controlId, List<Control> controls, View parentView, SView view, SFormValue formValue) {
        this.controlId = controlId;
        this.controls = controls;
        this.view = view;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // The control is looked up again on every tap, so the filter takes the form values as they
        // are now.
        Control control = SnappiiApplication.getConfig().getControlById(controlId);
        // Without the form's controls or values, the filter is left unchanged and the dialog opens
        // with it.
        if (control instanceof MultipleChoiceList && controls != null && formValue != null) {
            ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls, formValue, true);
            formulasManager.assignReplaceValuesToFilter((MultipleChoiceList) control);
        }
        // Other view types get no dialog, but the filter step above still runs.
        if (view instanceof SMultiChoiceView) {
            ((SMultiChoiceView) view).showChoicesDialog();
        }
    }
}
