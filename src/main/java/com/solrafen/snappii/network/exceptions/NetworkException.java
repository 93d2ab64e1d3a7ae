/*
 * Checked Android exception that carries an integer response code along with the usual message and
 * cause; every constructor stores the code for getCode.
 */
package com.solrafen.snappii.network.exceptions;

import android.util.AndroidException;

public class NetworkException extends AndroidException {

    /**
     * Set at construction and never changed afterwards.
     */
    private int code;

    public NetworkException(int responseCode) {
        super();
        this.code = responseCode;
    }

    public NetworkException(String name, int responseCode) {
        super(name);
        this.code = responseCode;
    }

    public NetworkException(String name, Throwable cause, int responseCode) {
        super(name, cause);
        this.code = responseCode;
    }

    public NetworkException(Exception cause, int responseCode) {
        super(cause);
        this.code = responseCode;
    }

    public int getCode() {
        return code;
    }
}
