/*
 * Submits the enclosing form when the button sits inside a FormView, and does nothing otherwise.
 * In general mode the form's own actions run. Otherwise, for a UniversalForm only, the action list
 * is swapped for one submitByDatasource action. That action carries the button's custom command
 * and the data source of the form's parent control. The form is submitted, and the original list
 * is then put back.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SubmitButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.ui.view.form.FormView;

import java.util.ArrayList;
import java.util.List;

public class SubmitButtonListener implements Executor {

    private SubmitButton control;

    private View parentView;

    public SubmitButtonListener(SubmitButton control, View parentView) {
        this.control = control;
        this.parentView = parentView;
    }

    public void execute() {
        if (parentView instanceof FormView) {
            FormView formView = (FormView) parentView;

            if (control.isGeneralMode()){
                formView.formSubmit();
            } else {
                // Outside general mode, nothing happens unless the form's control is a
                // UniversalForm.
                if(formView.getControl() instanceof UniversalForm) {
                    UniversalForm formControl = (UniversalForm) formView.getControl();

                    // Stays -1 unless the parent control is an AdvancedControl, in which case that
                    // control's data source id is used.
                    int datasourceId = -1;
                    String parentControlId = formView.getParentControlId();
                    Control parentControl = SnappiiApplication.getConfig().getControlById(parentControlId);
                    if (parentControl instanceof AdvancedControl) {
                        datasourceId = ((AdvancedControl) parentControl).getDataSourceId();
                    }

                    // Submit with a single custom datasource action, then restore the form's own actions
                    List<FormAction> oldActions = formControl.getActions();
                    List<FormAction> newActions = new ArrayList<FormAction>();
                    FormAction customAction = new FormAction("submitByDatasource");
                    customAction.setCommand(this.control.getCustomCommand());
                    customAction.setDataSourceId(datasourceId);
                    newActions.add(customAction);
                    formControl.setActions(newActions);
                    formView.formSubmit();
                    // The original list is restored right after formSubmit returns, so anything
                    // that reads the actions later sees the form's own actions.
                    formControl.setActions(oldActions);
                }
            }
        }
    }
}
