/*
 * Unchecked exception for an expired authentication token, built with no details, with a message,
 * or with a message and a cause.
 */
package com.solrafen.snappii.network.exceptions;

public class AuthenticationTokenExpiredException extends RuntimeException {

    public AuthenticationTokenExpiredException() {
        super();
    }

    public AuthenticationTokenExpiredException(String message) {
        super(message);
    }

    public AuthenticationTokenExpiredException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
