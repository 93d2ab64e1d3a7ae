package com.solrafen.snappii.common;

import android.util.Log;

import com.solrafen.snappii.interfaces.AsyncHandler;

/**
 * An AsyncHandler to extend where only some outcomes matter: a result is ignored and a failure is
 * logged unless a subclass overrides the method.
 *
 * @param <T> type of the result
 */
public class BaseAsyncHandler<T> implements AsyncHandler<T> {

    private static final String TAG = BaseAsyncHandler.class.getSimpleName();

    /**
     * Results are dropped by default; a subclass overrides this to use them.
     */
    @Override
    public void onSuccess(T result) {
    }

    @Override
    public void onError(Exception e) {
        // A null message becomes the text "null", and a null exception is logged as "Unknown
        // error".
        Log.e(TAG, e != null ? String.valueOf(e.getMessage()) : "Unknown error", e);
    }
}
