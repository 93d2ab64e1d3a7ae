package com.solrafen.snappii.application.exceptions;

/**
 * The owner's paid account for the customizable app has expired.
 */
public class CustomizableAppOwnerExpiredException extends CustomizableAppExpiredException {

    /**
     * A handler for this type has to come before one for its parent.
     */
    public CustomizableAppOwnerExpiredException(String message) {
        super(message);
    }
}
