/*
 * Builds the validations a form's text inputs are checked with: fixed patterns for email, web
 * address and phone, a configured expression, and number, length and password limits. The pattern
 * ones wrap RegexpValidation; the rest are anonymous validations that share the error helper at
 * the bottom.
 */
package com.solrafen.snappii.ui.validation;

import android.util.Patterns;

import com.solrafen.snappii.common.LocalizedString;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.values.SValue;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The validations a text input gets from its data type and settings. Every one of them lets empty
 * text pass.
 */
public final class ValidationsFactory {

    private ValidationsFactory() {
    }

    public static Validation email() {
        return new EmailValidation();
    }

    public static Validation webAddress() {
        return new RegexpValidation(Patterns.WEB_URL,
                LocalizedString.from("validWebAddressMessage", "Please enter a valid web address"));
    }

    public static Validation phone() {
        return new RegexpValidation(Patterns.PHONE,
                LocalizedString.from("validPhoneNumberMessage", "Please enter a valid phone number"));
    }

    /**
     * The whole text has to match the configured expression.
     */
    public static Validation customRegex(String regex) {
        // The expression is compiled here, so an invalid one throws PatternSyntaxException when
        // the validation is built, not when a value is checked.
        return new RegexpValidation(Pattern.compile(regex),
                LocalizedString.from("validValueMessage", "Please enter a valid value"));
    }

    /**
     * Passes when the text is not a number greater than max; text that is not a number is left to
     * the input's own checks.
     */
    public static Validation maxNumber(final BigDecimal max) {
        return new Validation() {
            @Override
            protected ValidationResult validateInternal(SValue value) {
                String text = value.getTextValue();
                if (StringUtils.isBlank(text)) {
                    return ValidationResult.OK;
                }
                BigDecimal number;
                try {
                    // Trimmed first, so 12.5 with spaces around it still parses.
                    number = new BigDecimal(text.trim());
                } catch (NumberFormatException e) {
                    return ValidationResult.OK;
                }
                // compareTo ignores scale: with max 10, the text 10.00 equals max and passes while
                // 10.01 fails; the message shows max in plain notation, never as an exponent.
                return number.compareTo(max) > 0
                        ? error(LocalizedString.from("maxNumberValueMessage", "The value is greater than " + max.toPlainString()))
                        : ValidationResult.OK;
            }
        };
    }

    public static Validation maxChars(final int max) {
        return new Validation() {
            @Override
            protected ValidationResult validateInternal(SValue value) {
                String text = value.getTextValue();
                // length counts UTF-16 chars, not what the user sees; with max 5, hello passes and
                // hello! fails. Null text passes.
                return text != null && text.length() > max
                        ? error(LocalizedString.from("maxCharsValueMessage", "The text is longer than " + max + " characters"))
                        : ValidationResult.OK;
            }
        };
    }

    /**
     * Sign-up passwords: at least 8 characters and no spaces, the rules LoginUtils checks.
     */
    public static Validation password() {
        return new Validation() {
            @Override
            protected ValidationResult validateInternal(SValue value) {
                String text = value.getTextValue();
                if (StringUtils.isEmpty(text)) {
                    return ValidationResult.OK;
                }
                // Length is checked after trimming, so a 9-char text with a space at each end
                // counts as 7 and fails.
                return text.trim().length() < 8 || LoginUtils.hasSpaces(text)
                        ? error(LocalizedString.from("passwordLengthMessage", "Password must be at least 8 characters long and contain no spaces"))
                        : ValidationResult.OK;
            }
        };
    }

    private static ValidationResult error(LocalizedString message) {
        // A new result each time, with status 1, so setting the message never touches the shared
        // OK result.
        ValidationResult result = new ValidationResult(1);
        result.setMessage(message);
        return result;
    }
}
