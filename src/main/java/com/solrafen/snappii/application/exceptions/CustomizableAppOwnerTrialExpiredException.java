package com.solrafen.snappii.application.exceptions;

/**
 * The owner's trial of the customizable app has ended.
 */
public class CustomizableAppOwnerTrialExpiredException extends CustomizableAppExpiredException {

    /**
     * Also a CustomizableAppExpiredException, so handlers for the parent catch it too.
     */
    public CustomizableAppOwnerTrialExpiredException(String message) {
        super(message);
    }
}
