package com.solrafen.snappii.ui.activities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Login row when nobody is signed in, else a logout row naming the user; SettingsFragment acts on
 * the click.
 */
public class UserInfoPreference extends Preference {

    public UserInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call again after signing in or out; the row does not follow the user on its own.
     */
    public void update() {
        UserLoginInfo info = SnappiiApplication.getInstance().getUserInfo();
        // Compared by identity, as SettingsFragment does
        if (info == UserLoginInfo.EMPTY_USER) {
            setTitle(Utils.getLocalString("loginButton", "Login"));
            setSummary(null);
        } else {
            setTitle(Utils.getLocalString("logoutButton", "Logout"));
            // A blank name falls back to the email.
            setSummary(StringUtils.isNotBlank(info.getName()) ? info.getName() : info.getEmail());
        }
    }
}
