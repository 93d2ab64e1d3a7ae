/*
 * Stores the whole map as one Gson-written string under a single preferences key and reads it back
 * as a HashMap. isEmpty checks only that the key exists.
 */
package com.solrafen.snappii.application;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the localizations as one JSON string in the given preferences.
 */
public class SettingsLocalizationsCache implements LocalizationsCache {

    private static final String KEY_LOCALIZATIONS = "localizations";

    private SharedPreferences preferences;

    public SettingsLocalizationsCache(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean isEmpty() {
        // A stored empty map still counts as present, so isEmpty is false after any store.
        return !preferences.contains(KEY_LOCALIZATIONS);
    }

    /**
     * An unreadable entry gives an empty map, as if nothing was cached.
     */
    @Override
    public Map<String, String> restore() {
        Map<String, String> result = null;
        String serialized = preferences.getString(KEY_LOCALIZATIONS, null);
        if (serialized != null) {
            try {
                // Stored text "null" makes Gson return null, which also ends as an empty map
                // below.
                result = new Gson().fromJson(serialized, new TypeToken<HashMap<String, String>>() {}.getType());
            } catch (JsonSyntaxException ignored) {
            }
        }
        return result != null ? result : new HashMap<String, String>();
    }

    @Override
    public void store(Map<String, String> localizations) {
        // apply writes to disk in the background, while later reads in this process already see
        // the new value.
        preferences.edit()
                .putString(KEY_LOCALIZATIONS, new Gson().toJson(localizations))
                .apply();
    }
}
