package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.config.UserLoginInfo;

/**
 * Interface definition for a callback to be invoked when a user has logged in.
 */
public interface LoginListener {
    /**
     * Called with the info of the user who has just logged in.
     */
    void onLogin(UserLoginInfo userLoginInfo);
}
