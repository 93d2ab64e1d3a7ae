package com.solrafen.snappii.ui.activities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.Utils;

/**
 * Opens the profile update dialog (SettingsFragment acts on the click); enabled only while a user
 * is signed in.
 */
public class UpdateProfilePreference extends Preference {

    public UpdateProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void update() {
        setTitle(Utils.getLocalString("updateProfileButton", "Update Profile"));
        // Compared by identity with EMPTY_USER. Call update again after signing in or out; nothing
        // here refreshes the state.
        setEnabled(SnappiiApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER);
    }
}
