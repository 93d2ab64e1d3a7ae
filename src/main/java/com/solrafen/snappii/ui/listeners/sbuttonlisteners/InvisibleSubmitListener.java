/*
 * Submits a configured form without showing it. execute builds a fresh form value, fills it from
 * auto-fill sources and created defaults, runs the default-value formulas and then the
 * control-value formulas, and hands the result to a Submitter. prepareFormValue must run first,
 * because it creates the controls map and both formula managers that the recalculation callbacks
 * use. Recalculated values flow back into the form value through the listener methods. When
 * submission finishes, an optional invalidate listener is notified.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.submit.Submitter;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.FormulasManagerBase;
import com.solrafen.snappii.ui.view.form.AutoFiller;
import com.solrafen.snappii.ui.view.form.FormLevelAutoFiller;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InvisibleSubmitListener implements Executor, ControlValueFormulasManager.OnDefaultValueRecalculatedListener,
        ControlValueFormulasManager.OnEnableRecalculatedListener,
        ControlValueFormulasManager.OnItemListValueRecalculatedListener,
        ControlValueFormulasManager.OnShowRecalculatedListener,
        ControlValueFormulasManager.OnValueRecalculatedListener {
    /**
     * Maps each control id to its control across all pages; rebuilt on every execute.
     */
    private Map<String, Control> controls;
    private SFormValue formValue;
    private Context context;
    private ControlValueFormulasManager formulasManager;
    private DefaultValueFormulasManager defaultValueFormulasManager;
    private UniversalForm control;
    private InvalidateListener invalidateListener;
    /**
     * Form value of the screen that triggered the submission. It may be null, in which case the
     * new datasource item has no parent.
     */
    private SFormValue parentFormValue;

    /**
     * Calculated-field controls keyed by id, cleared and refilled on every prepare.
     */
    private Map<String, CalculatedField> calculatedControls = new ConcurrentHashMap<>();

    public InvisibleSubmitListener(Context context, UniversalForm sButton, SFormValue parentFormValue) {
        this.control = sButton;
        this.context = context;
        this.parentFormValue = parentFormValue;
    }

    @Override
    public void execute() {
        // Default-value formulas are recalculated before the control-value formulas. Submission is
        // started from the calculation listener, after the control-value recalculation has been
        // requested.
        prepareFormValue();
        defaultValueFormulasManager.recalculateAll();

        formulasManager.recalculateAll(new FormulasManagerBase.CalculationListener() {
            @Override
            public void calculationFinished(FormulasManagerBase.Calculation calculation, String filedId) {
                startSubmission();
            }
        });
    }

    private void prepareFormValue() {
        // A new form value is built on each run, so values do not carry over from one submission
        // to the next.
        formValue = new SFormValue(control.getControlId());
        formValue.setDatasourceItem(makeDatasourceItem(parentFormValue));

        FormAction dsAction = control.getDataSourceAction();
        if (dsAction != null) {
            // Both UPDATE and ADD set mode 2; other submission types leave the mode as
            // constructed.
            switch(dsAction.getSubmissionType()) {
                case UPDATE:
                    formValue.setMode(2);
                    break;
                case ADD:
                    formValue.setMode(2);
                    break;
            }
        }

        controls = new HashMap<>();

        // Flattens all pages into the map; if a control id appears more than once, the last one
        // seen wins.
        for (List<Control> page : control.getPages()) {
            for (Control snappiiButton : page) {
                controls.put(snappiiButton.getControlId(), snappiiButton);
            }
        }

        // Form-level auto-fill values are added first, so the loop below only fills controls that
        // still have no value.
        List<SValue> formLevelAutoFill = new FormLevelAutoFiller().getAutoFillValues(control);
        formValue.addControlValues(formLevelAutoFill);

        DatasourceItem autoFillItem = new AutoFiller(FormView.Type.DEFAULT).getAutoFillItem(control, formValue);
        // For each control without a value: if an auto-fill item exists, its value for the control
        // is copied in when present, and controls it lacks stay unset. With no auto-fill item, a
        // value is created from the control and the new datasource item.
        for (Control control : controls.values()) {
            if (formValue.getValueByControlId(control.getControlId()) == null) {
                if (autoFillItem != null) {
                    SValue value = DataSourceUtils.getValueFromDatasourceItem(autoFillItem, control);
                    if (value != null) {
                        value.setControlId(control.getControlId());
                        formValue.addControlValue(value);
                    }
                } else {
                    SValue value = SValueFactory.createControlValue(control, formValue.getDatasourceItem());
                    formValue.addControlValue(value);
                }
            }
        }

        calculatedControls.clear();
        for (Control sButton : controls.values()) {
            if (sButton instanceof CalculatedField) {
                calculatedControls.put(sButton.getControlId(), (CalculatedField) sButton);
            }
        }
        // Only controls that received no form-level auto-fill value are handed to the
        // default-value formula manager.
        List<Control> defaultValueControls = DefaultValueFormulasManager.getControlsWithoutValues(controls.values(),
                formLevelAutoFill);
        defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueControls, formValue);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
        formulasManager = new ControlValueFormulasManager(controls.values(), formValue);
        // This instance receives all five recalculation callbacks, but only the value and
        // default-value callbacks change data.
        formulasManager.setListeners(this, this, this, this, this);
    }

    /**
     * Chooses the datasource item for the submission. Without a parent form value, the item is
     * empty and has no parent. If the parent's control is an AdvancedControl and the form submits
     * to a data source whose id differs from the parent item's, an empty child of the parent item
     * in that data source is created. In every other case, an empty item is given the parent's
     * item as its parent.
     */
    private DatasourceItem makeDatasourceItem(SFormValue parentFormValue) {
        DatasourceItem result = null;

        if (parentFormValue == null) {
            result = DatasourceItem.createEmpty();
        } else {
            if (SnappiiApplication.getConfig().getControlById(parentFormValue.getParentControlId()) instanceof AdvancedControl) {
                FormAction dsAction = control.getDataSourceAction();
                if (dsAction != null) {
                    DataSource datasourceToSubmit = SnappiiApplication.getConfig().getDataSourceById(dsAction.getDataSourceId());
                    if (datasourceToSubmit != null) {
                        if (datasourceToSubmit.getId() != parentFormValue.getDatasourceItem().getDataSourceId()) {
                            result = DatasourceItem.createEmptyChild(parentFormValue.getDatasourceItem(), datasourceToSubmit.getId());
                        }
                    }
                }
            }

            if (result == null) {
                result = DatasourceItem.createEmpty();
                result.setParentItem(parentFormValue.getDatasourceItem());
            }
        }

        return result;
    }

    private void startSubmission() {
        Submitter submitter = new Submitter(context, control, formValue, FormView.Type.DEFAULT);
        submitter.setSubmissionListener(new Submitter.SubmissionListener() {
            @Override
            public void doAfterSubmit() {
                //do nothing
            }

            @Override
            public void onSubmissionStarted() {
                //do nothing
            }

            @Override
            public void onSubmissionFinished() {
                // The listener is optional; without one, a finished submission has no further
                // effect. Inside this anonymous class, `this` is the submission listener, and that
                // is what gets passed.
                if (invalidateListener != null) {
                    invalidateListener.invalidated(this);
                }
            }
        });
        submitter.submit();
    }

    @Override
    public void valueRecalculated(String controlId, String value) {
        // Stores a recalculated text value for controlId, marked non-empty, in both this form
        // value and the formula manager's form value. The value is created against the parent of
        // the form's datasource item. The null check skips callbacks that arrive before
        // prepareFormValue has run.
        Control control = controls.get(controlId);
        if (formValue != null) {
            SValue controlValue = SValueFactory.createControlValue(control, formValue.getDatasourceItem().getParentItem());
            controlValue.setTextValue(value);
            controlValue.setEmpty(false);
            formValue.addControlValue(controlValue);
            formulasManager.getFormValue().addControlValue(controlValue);
        }
    }

    @Override
    public void itemListValueRecalculated(String fieldId, String calculatedValue, String itemListValue) {
        //not calculated
    }

    @Override
    public void enableRecalculated(String fieldId, boolean isEnable) {
        //not calculated
    }

    @Override
    public void defaultValueRecalculated(String controlId, String textValue) {
        // Default values are stored exactly like recalculated control values.
        valueRecalculated(controlId, textValue);
    }

    @Override
    public void showRecalculated(String fieldId, boolean isShow) {
        //not calculated
    }

    /**
     * Optional; set it to be told when an invisible submission finishes.
     */
    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }
}
