package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.common.LocalizedString;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks a form's inputs in form order and reports the first one that fails: a required input
 * without a value, or a value one of the input's validations rejects. Values that are disabled
 * (hidden or switched off by a formula) are skipped.
 */
public class FormValidator {

    public ValidationResult validateForm(List<FormInput> inputs, SFormValue formValue) {
        for (FormInput input : inputs) {
            // Null when the form holds no value for this control.
            SValue value = formValue.getValueByControlId(input.getControlId());
            // Only values that exist and are disabled are skipped. A null value still counts as
            // missing for a required input.
            if (value != null && !value.isEnabled()) {
                continue;
            }
            // The required check runs before the input's validations, so a missing required value
            // reports the required message, not a validation's.
            if (input.isRequired() && isMissing(value)) {
                ValidationResult result = new ValidationResult(1);
                result.setMessage(LocalizedString.from("requiredFieldsMessage", "Please fill in all required fields"));
                result.setControlId(input.getControlId());
                return result;
            }
            for (Validation validation : input.getValidations()) {
                // A null value passes every validation through Validation.validate.
                ValidationResult validationResult = validation.validate(value);
                if (validationResult.getStatus() != 0) {
                    // A copy, so results a validation may share are not changed.
                    ValidationResult result = new ValidationResult(validationResult.getStatus());
                    result.setMessage(validationResult.getMessage());
                    result.setControlId(input.getControlId());
                    return result;
                }
            }
        }
        return ValidationResult.OK;
    }

    /**
     * A plain text value also counts as missing when it holds only blanks.
     */
    private static boolean isMissing(SValue value) {
        // The exact-class test limits the blank-text rule to plain SValue. Subclasses count as
        // missing only through isEmpty. For example, a plain value "   " is missing.
        return value == null || value.isEmpty()
                || (value.getClass() == SValue.class && StringUtils.isBlank(value.getTextValue()));
    }
}
