/*
 * Keeps the user's login info in a SharedPreferences store named by the subclass's key, mirrored
 * by an in-memory copy. Preferences are read only while the copy is null. Storing a value writes
 * through to preferences, and storing null empties both the copy and the store.
 */
package com.solrafen.snappii.application;

import android.content.SharedPreferences;

import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.PreferenceManager;

public abstract class AbstractSettingsUserCredentialsProvider implements UserCredentialsProvider {

    private UserLoginInfo cachedUserInfo = null;
    private final Object userInfoCacheLocker = new Object();

    @Override
    public UserLoginInfo getUserInfo() {
        // The check and the load happen under the lock, so concurrent first callers read
        // preferences once; the copy is returned after the lock is released.
        synchronized (userInfoCacheLocker) {
            if (cachedUserInfo == null) {
                SharedPreferences sharedPreferences = getUserInfoPreferences();
                cachedUserInfo = LoginUtils.loginInfoFromPreferences(sharedPreferences);
            }
        }
        return cachedUserInfo;
    }

    private SharedPreferences getUserInfoPreferences() {
        return PreferenceManager.getSharedPreferences(getUserInfoKey());
    }

    @Override
    public void storeUserInfo(UserLoginInfo userInfo) {
        synchronized (userInfoCacheLocker) {
            cachedUserInfo = userInfo;
        }
        if (userInfo != null) {
            SharedPreferences userInfoPreferences = getUserInfoPreferences();
            LoginUtils.storeUserInfoToPreferences(userInfoPreferences, userInfo, "");
        } else {
            // A null user is handled by clear(), which also wipes every key in the preference
            // store.
            clear();
        }
    }

    @Override
    public void clear() {
        synchronized (userInfoCacheLocker) {
            cachedUserInfo = null;
        }
        getUserInfoPreferences()
                .edit()
                .clear()
                .apply();
    }

    protected abstract String getUserInfoKey();
}
