package com.solrafen.snappii.application.exceptions;

/**
 * The customizable app's licence is no longer active for an invited user.
 */
public class CustomizableAppExpiredException extends Exception {

    /**
     * The owner cases extend this class, so catching it handles all three.
     */
    public CustomizableAppExpiredException(String message) {
        super(message);
    }
}
