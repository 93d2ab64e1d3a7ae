package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.values.SValue;

/**
 * A check of one input's value. A missing value passes: whether a value is needed at all is the
 * required check's business, not a validation's.
 */
public abstract class Validation {

    public ValidationResult validate(SValue value) {
        // Because null is handled here, validateInternal never receives null.
        if (value == null) {
            return ValidationResult.OK;
        }
        return validateInternal(value);
    }

    protected abstract ValidationResult validateInternal(SValue value);
}
