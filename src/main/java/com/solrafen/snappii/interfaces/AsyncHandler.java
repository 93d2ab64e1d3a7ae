package com.solrafen.snappii.interfaces;

/**
 * Receives the outcome of an asynchronous operation: either its result or the exception it failed
 * with.
 *
 * @param <T> type of the result
 */
public interface AsyncHandler<T> {
    /**
     * Called when the operation has finished successfully.
     */
    void onSuccess(T result);

    /**
     * Called when the operation has failed.
     */
    void onError(Exception e);
}
