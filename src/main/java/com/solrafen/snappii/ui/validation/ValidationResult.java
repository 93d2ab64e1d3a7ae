package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.common.LocalizedString;

/**
 * Outcome of a validation. Status 0 means valid; any other status is a failure, which may carry
 * a message for the user and the id of the control that failed.
 */
public class ValidationResult {

    /**
     * Shared success result; it is never changed.
     */
    public static final ValidationResult OK = new ValidationResult(0);

    /**
     * 0 means valid. The failures built in this package all use 1.
     */
    private final int status;
    private LocalizedString message;
    /**
     * Null until set. FormValidator sets it on every failure it returns.
     */
    private String controlId;

    public ValidationResult(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public LocalizedString getMessage() {
        return message;
    }

    public void setMessage(LocalizedString message) {
        this.message = message;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * The form page to show when no control id is set; the first page.
     */
    public int getPage() {
        // Always 0, whatever the failure.
        return 0;
    }
}
