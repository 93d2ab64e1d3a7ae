package com.solrafen.snappii.ui.view;

import android.util.Log;

import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.SValue;

import java.util.Collection;
import java.util.List;

/**
 * Keeps radio inputs and their group values in one form value consistent: at most one checked
 * input per group, and the group value mirrors its text.
 */
public class RadioInputManager {

    private static final String TAG = RadioInputManager.class.getSimpleName();
    private SFormValue formValue;

    public RadioInputManager(SFormValue formValue) {
        this.formValue = formValue;
    }

    /**
     * Returns the group value of the updated radio input; it is only changed if the group exists
     * and the input is checked
     *
     * @param value updated value
     */
    public SValue onValueUpdated(SRadioInputValue value, Collection<SView> views) {

        // The input is stored in the form even when no group value exists for it.
        formValue.addControlValue(value);

        SValue radioGroupValue = formValue.getValueByControlId(value.getGroupId());

        // Unchecking an input leaves the group value as it was; only a checked input with an
        // existing group changes other inputs or the group.
        if (radioGroupValue != null && value.isChecked()) {
            String valueGroupId = value.getGroupId();
            String valueControlId = value.getControlId();
            for (SView view : views) {
                if (view instanceof SRadioInputView) {
                    SRadioInputView radioInputView = (SRadioInputView) view;
                    SRadioInputValue radioInputValue = radioInputView.getValue();
                    // Every other input of the same group is unchecked and pushed back to its
                    // view; the updated input itself is matched by control id and skipped.
                    if (valueGroupId.equals(radioInputValue.getGroupId()) && !valueControlId.equals(radioInputValue.getControlId())) {
                        radioInputValue.setChecked(false);
                        radioInputView.setValue(radioInputValue);
                    }
                }
            }
            radioGroupValue.setTextValue(value.getTextValue());
            // A checked input with empty text marks the group value empty.
            radioGroupValue.setEmpty(value.getTextValue().isEmpty());
        }

        return radioGroupValue;
    }

    /**
     * Enables the group value only if at least one of its inputs is both visible and enabled; with
     * no matching input it is disabled.
     */
    public void showRecalculated(String groupId, List<SView> views) {
        boolean visible = false;
        for (SView view : views) {
            if (view instanceof SRadioInputView) {
                if (groupId.equals(((SRadioInputView) view).getValue().getGroupId())) {
                    visible = view.isVisible() && view.isEnabled();
                    if (visible) break;
                }
            }
        }

        // A missing group value is only logged, so the visibility result is dropped.
        SValue v = formValue.getValueByControlId(groupId);
        if (v == null) {
            Log.e(TAG,
                    "Radio group value with id = " + groupId + " not found");
        } else {
            v.setEnabled(visible);
        }
    }

    /**
     * Creates empty values for radio inputs
     *
     * @param views views whose radio inputs get empty values
     */
    public void createEmptyValues(Collection<SView> views) {
        for (SView view : views) {
            if (view instanceof SRadioInputView) {
                SRadioInputView radioButtonView = (SRadioInputView) view;
                SRadioInputValue value = radioButtonView.getValue();
                value.setEmpty(true);
                value.setDefault(false);
                // Each input is re-added with empty set and default cleared, replacing any value
                // stored under its control id.
                formValue.addControlValue(value);
            }
        }
    }

    /**
     * Updates radio inputs values by group values value
     */
    public void updateValues() {
        for (SValue value : formValue.getValues()) {
            if (value instanceof SRadioInputValue) {
                updateValue((SRadioInputValue) value);
            }
        }
    }

    public void updateValue(SRadioInputValue value) {
        SValue groupValue = formValue.getValueByControlId(value.getGroupId());
        // With a missing or empty group the input's checked state is left untouched rather than
        // cleared.
        if (groupValue == null || groupValue.isEmpty()) {
            return;
        }
        // The group's text is compared by equality, so several inputs sharing that text would all
        // become checked.
        boolean checked = groupValue.getTextValue().equals(value.getTextValue());
        value.setChecked(checked);
    }

    /**
     * Updates group values values by radio inputs; if several radio inputs are checked, the last one
     * is used for group value
     */
    public void updateGroupsValue() {
        updateGroupsValue(formValue);
    }

    /**
     * Updates group values values by radio inputs; if several radio inputs are checked, the last one
     * is used for group value
     */
    public static void updateGroupsValue(SFormValue formValue) {
        for (SValue value : formValue.getValues()) {
            if (value instanceof SRadioInputValue) {
                SRadioInputValue inputValue = (SRadioInputValue) value;
                if (inputValue.isChecked() && !inputValue.isEmpty()) {
                    SValue groupValue = formValue.getValueByControlId(inputValue.getGroupId());
                    if (groupValue != null) {
                        groupValue.setTextValue(inputValue.getTextValue());
                        groupValue.setEmpty(inputValue.getTextValue().isEmpty());
                    }
                }
            }
        }
    }

}
