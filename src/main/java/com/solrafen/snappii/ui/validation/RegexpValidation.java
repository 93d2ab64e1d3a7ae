/*
 * Checks text against a compiled pattern and builds a status-1 result carrying the stored message
 * when it fails.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.common.LocalizedString;
import com.solrafen.snappii.values.SValue;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Passes when the whole text matches the pattern. Empty text passes.
 */
public class RegexpValidation extends Validation {

    private final Pattern pattern;
    private final LocalizedString errorMessage;

    public RegexpValidation(Pattern pattern) {
        this(pattern, LocalizedString.from("invalidValueMessage", "Please enter a valid value"));
    }

    public RegexpValidation(Pattern pattern, LocalizedString errorMessage) {
        this.pattern = pattern;
        this.errorMessage = errorMessage;
    }

    @Override
    protected ValidationResult validateInternal(SValue sValue) {
        String text = sValue.getTextValue();
        // Null or empty text passes before any matching, so only typed text is checked.
        if (StringUtils.isEmpty(text) || validate(text)) {
            return ValidationResult.OK;
        }
        ValidationResult result = new ValidationResult(1);
        result.setMessage(errorMessage);
        return result;
    }

    protected boolean validate(String text) {
        // matches needs the whole text to fit: with a digits-only pattern, 12 passes but 12a
        // fails, although a partial search would find 12.
        return pattern.matcher(text).matches();
    }
}
