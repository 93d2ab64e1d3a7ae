package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.listeners.UserInputListener;

/**
 * A view the user can change; it tells the listener when that happens.
 */
public interface SCanBeChanged {

    /**
     * Each change the user makes is reported to this listener.
     */
    void setUserInputListener(UserInputListener listener);
}
