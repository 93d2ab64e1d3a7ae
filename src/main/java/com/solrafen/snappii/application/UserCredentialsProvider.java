package com.solrafen.snappii.application;

import com.solrafen.snappii.config.UserLoginInfo;

/**
 * Keeps the signed-in user's info; storing null or calling clear logs the user out.
 */
public interface UserCredentialsProvider {

    UserLoginInfo getUserInfo();

    /**
     * Storing null has the same effect as calling clear.
     */
    void storeUserInfo(UserLoginInfo userInfo);

    void clear();
}
