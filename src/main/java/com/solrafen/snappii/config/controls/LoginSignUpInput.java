package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * An input that can carry a user account field ("email", "password", "name", ...) of a login or
 * sign-up form, named by "loginField". "signupField" 1 marks an input of a sign-up form.
 */
public class LoginSignUpInput extends FormInput {

    private String loginField = "";
    private boolean signupField = false;

    /**
     * Leaves loginField empty and signupField false.
     */
    public LoginSignUpInput(SnappiiButton button) {
        super(button);
    }

    public LoginSignUpInput(SnappiiButton button, JsonObject json) {
        super(button);
        JsonElement loginField = json.get("loginField");
        // A missing key or a JSON null keeps the empty default.
        if (loginField != null && !loginField.isJsonNull()) {
            this.loginField = loginField.getAsString();
        }
        JsonElement signupField = json.get("signupField");
        // Only absence is checked; any number other than 1 leaves the flag false.
        if (signupField != null) {
            this.signupField = signupField.getAsInt() == 1;
        }
    }

    public String getLoginField() {
        return loginField;
    }

    public boolean isSignupField() {
        return signupField;
    }
}
