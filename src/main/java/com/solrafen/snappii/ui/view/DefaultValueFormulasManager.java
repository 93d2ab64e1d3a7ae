package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Computes the default values of text and date inputs whose configured default is a formula
 * (it refers to other fields as &lt;name&gt; or calls a function such as TODAY()), and computes
 * them again when a field they refer to changes. Results go to the default value listener, which
 * applies them only while the user has not typed a value of their own. Plain text defaults are
 * not formulas and are set by the views themselves.
 */
public class DefaultValueFormulasManager extends ControlValueFormulasManager {

    public DefaultValueFormulasManager(DefaultValueFormulasManager copyFrom) {
        super(copyFrom);
    }

    public DefaultValueFormulasManager(Collection<Control> buttons, SFormValue formValue) {
        super(buttons, formValue);
    }

    /**
     * The controls that no value in the list is for; only these get their default computed.
     */
    public static List<Control> getControlsWithoutValues(Collection<Control> controls, List<SValue> values) {
        // A null list or null entries are ignored.
        Set<String> valueControlIds = new HashSet<>();
        if (values != null) {
            for (SValue value : values) {
                if (value != null) {
                    valueControlIds.add(value.getControlId());
                }
            }
        }
        List<Control> result = new ArrayList<>();
        for (Control control : controls) {
            // A control is dropped if any value has its id, even an empty value. For example, with
            // controls A, B and C and a value only for B, the result is A and C.
            if (!valueControlIds.contains(control.getControlId())) {
                result.add(control);
            }
        }
        return result;
    }

    @Override
    protected List<? extends Calculation> getCalculationsFor(Control button) {
        List<Calculation> calculations = new ArrayList<>();
        // Other control types have no default here, so they get no calculation.
        String defaultValue = null;
        if (button instanceof TextInput) {
            defaultValue = ((TextInput) button).getDefaultValue();
        } else if (button instanceof DatetimeInput) {
            defaultValue = ((DatetimeInput) button).getDefaultValue();
        }
        // Any text containing "<" or "(" counts as a formula. That includes "<name>" and
        // "TODAY()", and also "Hi (there)".
        if (isFormula(defaultValue)) {
            Calculation calculation = new Calculation();
            calculation.setControlId(button.getControlId());
            calculation.setFormula(new Formula(defaultValue));
            // This goal routes the result to the default value listener rather than setting the
            // value outright.
            calculation.setGoal(CalculationGoal.DEFAULT_VALUE);
            calculations.add(calculation);
        }
        // Empty when the default is not a formula, so the control is never recalculated.
        return calculations;
    }

    private static boolean isFormula(String defaultValue) {
        return StringUtils.isNotBlank(defaultValue)
                && (defaultValue.contains("<") || defaultValue.contains("("));
    }
}
