/*
 * Pairs a billing response code with a message; only code 0 counts as success, and toString shows
 * both.
 */
package com.solrafen.snappii.iap;

/**
 * Outcome of a billing operation: a billing response code and a message.
 */
public class IabResult {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Any code other than 0, including this one, makes isSuccess return false.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
