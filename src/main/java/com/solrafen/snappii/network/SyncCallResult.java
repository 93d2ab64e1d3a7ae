package com.solrafen.snappii.network;

import com.solrafen.snappii.network.exceptions.NetworkException;

/**
 * Outcome of one server call: either the response body or the error the server (or the network)
 * gave. Filled in by PostRequest.
 */
public class SyncCallResult {

    /**
     * Response body of a successful call; null when the call failed.
     */
    public String validResponse;

    /**
     * Server error code (from the error body) or the HTTP status; 0 for a transport failure.
     */
    public int errorCode;

    public String errorMessage;

    /**
     * Set only when the call failed: a SnappiiApiException for an error the server reported, a
     * plain NetworkException otherwise.
     */
    public NetworkException exception;

    /**
     * A failed call is known by its exception, not by errorCode, which is 0 for a transport
     * failure.
     */
    public boolean hasError() {
        return exception != null;
    }
}
