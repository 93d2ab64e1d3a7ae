/*
 * Saves one AppInfo per user as Gson JSON in the appInfo preferences file, keyed by the user's ID,
 * and records the store time in milliseconds under a lastUpdate key. load gives null when nothing
 * is stored for that user or the stored JSON fails to parse.
 */
package com.solrafen.snappii.application.live;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.PreferenceManager;

import java.util.Calendar;

public class AppInfoCache {

    /**
     * lastUpdate is a single value for the whole file, so it reflects whichever user was stored
     * most recently.
     */
    public void store(AppInfo appInfo, UserLoginInfo userInfo) {
        SharedPreferences appInfoCache = getAppInfoPreferences();
        appInfoCache.edit()
                .putString(getAppInfoKey(userInfo), appInfoToString(appInfo))
                .putString("lastUpdate", formatLastUpdate(Calendar.getInstance()))
                .apply();
    }

    public AppInfo load(UserLoginInfo userInfo) {
        AppInfo result = null;
        String key = getAppInfoKey(userInfo);
        SharedPreferences appInfoCache = getAppInfoPreferences();
        if (appInfoCache.contains(key)) {
            String appInfoString = appInfoCache.getString(key, null);
            if (appInfoString != null) {
                result = appInfoFromString(appInfoString);
            }
        }
        return result;
    }

    /**
     * Malformed JSON is swallowed and gives null, so callers treat a corrupt entry the same as a
     * missing one.
     */
    private AppInfo appInfoFromString(String appInfoString) throws JsonSyntaxException {
        AppInfo result = null;
        try {
            result = new Gson().fromJson(appInfoString, AppInfo.class);
        } catch (JsonSyntaxException ignored) {
        }
        return result;
    }

    private String appInfoToString(AppInfo appInfo) {
        return new GsonBuilder().create().toJson(appInfo);
    }

    private SharedPreferences getAppInfoPreferences() {
        return PreferenceManager.getSharedPreferences("appInfo");
    }

    /**
     * A user whose ID is 42 is stored under the key "42".
     */
    private String getAppInfoKey(UserLoginInfo userInfo) {
        return String.valueOf(userInfo.getID());
    }

    private String formatLastUpdate(Calendar today) {
        return String.valueOf(today.getTimeInMillis());
    }
}
