package com.solrafen.snappii.interfaces;

import java.io.Serializable;

/**
 * Implemented by components whose state is kept across re-creation as a Serializable object.
 */
public interface HasSerializableState {
    /**
     * @return the current state; may be null when there is nothing to keep
     */
    Serializable getState();

    /**
     * Restores a state returned before by getState.
     */
    void loadState(Serializable state);
}
