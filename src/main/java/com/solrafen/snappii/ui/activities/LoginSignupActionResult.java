package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.utils.Utils;

/**
 * Result of a login or sign-up form submission. It keeps the server's raw reply, so the results
 * handler can log the user in from it, and the credentials that were sent.
 */
public class LoginSignupActionResult extends ActionResult {
    private final SyncCallResult rawResult;
    private String email;
    private String password;

    public LoginSignupActionResult(SyncCallResult rawResult) {
        this.rawResult = rawResult;
    }

    public SyncCallResult getRawResult() {
        return rawResult;
    }

    /**
     * Successful when the reply has no error and holds a user record, the same test
     * LoginResponseHandler applies before it logs the user in.
     */
    @Override
    public boolean isSuccess() {
        // Computed from the raw reply each time, so setSuccess has no effect here. A null reply
        // counts as failed.
        return rawResult != null && !rawResult.hasError() && Utils.maybeJson(rawResult.validResponse);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
