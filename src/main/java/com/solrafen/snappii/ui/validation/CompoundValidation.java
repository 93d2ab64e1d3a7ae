/*
 * Chains validations so that the first failure, in the order they were added, is the one reported.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs several validations in the order they were added and reports the first failure.
 */
public class CompoundValidation extends Validation {

    private final List<Validation> validations = new ArrayList<>();

    public void add(Validation validation) {
        validations.add(validation);
    }

    public boolean isEmpty() {
        return validations.isEmpty();
    }

    @Override
    protected ValidationResult validateInternal(SValue value) {
        for (Validation validation : validations) {
            ValidationResult result = validation.validate(value);
            // Any nonzero status stops the loop and that result is returned unchanged; with no
            // validations added, or all passing, the shared OK comes back.
            if (result.getStatus() != 0) {
                return result;
            }
        }
        return ValidationResult.OK;
    }
}
