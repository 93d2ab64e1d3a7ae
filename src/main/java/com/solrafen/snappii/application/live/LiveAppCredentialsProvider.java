package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.AbstractSettingsUserCredentialsProvider;

/**
 * Keeps the user in its own "userInfo" preferences, apart from the app settings, so logging out
 * clears nothing else.
 */
class LiveAppCredentialsProvider extends AbstractSettingsUserCredentialsProvider {

    @Override
    protected String getUserInfoKey() {
        // Stored info is found by this key, so changing it loses what was stored under the old
        // one.
        return "userInfo";
    }
}
