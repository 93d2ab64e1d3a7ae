/*
 * Checks a field's text as one email address or a comma-separated list of them, using the
 * inherited pattern check on each trimmed entry. It returns OK or a localized error result.
 */
package com.solrafen.snappii.ui.validation;

import android.util.Patterns;

import com.solrafen.snappii.common.LocalizedString;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class EmailValidation extends RegexpValidation {

    public EmailValidation() {
        super(Patterns.EMAIL_ADDRESS);
    }

    @Override
    protected ValidationResult validateInternal(SValue sValue) {
        String text = sValue.getTextValue();
        boolean allMatch = true;
        // Null or empty text skips the loop, leaving allMatch true, so no input is reported as OK.
        if (StringUtils.isNotEmpty(text)) {
            String[] emails = text.split(",");
            for (String email : emails) {
                allMatch = validate(email.trim());
                if (!allMatch) {
                    break;
                }
            }
        }
        return allMatch ? ValidationResult.OK : makeErrorResult();
    }

    private ValidationResult makeErrorResult() {
        ValidationResult validationResult = new ValidationResult(1);
        validationResult.setMessage(LocalizedString.from("validEmailAddressMessage", "Please enter a valid email address"));
        return validationResult;
    }
}
