package com.solrafen.snappii.ui.activities;

/**
 * Outcome of one submit step: whether it succeeded, the text to show for it, and what kind of
 * text that is ("message", "html", "url" or "status", as FormSubmitResultsHandler reads it).
 * A new result is unsuccessful and carries no text until the step sets them.
 */
public class ActionResult {
    /**
     * False until a step sets it, so a result that is never updated counts as failed.
     */
    private boolean success = false;
    private String result;
    /**
     * Null when the step doesn't set a kind.
     */
    private String responseType;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }
}
