package com.solrafen.snappii.network.transferobjects;

/**
 * Credentials a login form collected, plus the message to show once the login succeeds.
 */
public class LoginValue {

    private String email;
    private String password;
    /**
     * Not a credential: the text shown once the login succeeds, carried along with the form
     * values.
     */
    private String successMessage;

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

    public String getSuccessMessage() {
        return successMessage;
    }

    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }
}
