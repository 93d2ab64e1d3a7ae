/*
 * Keeps one configuration string, its version and a force-update flag in a SharedPreferences
 * store, with the version saved as Gson JSON. Storing an empty or null config wipes those entries
 * instead, so restore, isEmpty and needForceUpdate then see no cached data.
 */
package com.solrafen.snappii.application.configloader;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;

public class SettingsConfigCache implements ConfigCache {

    private SharedPreferences preferences;

    public SettingsConfigCache(SharedPreferences configSettings) {
        this.preferences = configSettings;
    }

    @Override
    public void store(final String config, final ConfigVersion version, final boolean forceUpdate) {
        String serializedConfigVersion = serializeConfigVersion(version);
        if (StringUtils.isNotEmpty(config)) {
            preferences.edit().putString("config", config)
                    .putString("versionObject", serializedConfigVersion)
                    .putBoolean("forceUpdate", forceUpdate)
                    .apply();
        } else {
            clear();
        }
    }

    @Override
    public String restore() {
        return preferences.getString("config", null);
    }

    @Override
    public ConfigVersion getVersion() {
        ConfigVersion result = null;
        String serializedConfigVersion = preferences.getString("versionObject", null);
        if (StringUtils.isNotEmpty(serializedConfigVersion)) {
            result = deserializeConfigVersion(serializedConfigVersion);
        }
        // Fallback for a store with no JSON version: reads an int under a separate key, defaulting
        // to -1, and passes it on as the app version. clear does not remove this key.
        if (result == null) {
            int compactVerionValue = preferences.getInt("configVersion", -1);
            result = ConfigVersion.fromAppVersion(compactVerionValue);
        }
        return result;
    }

    @Override
    public boolean needForceUpdate() {
        return preferences.getBoolean("forceUpdate", false);
    }

    @Override
    public boolean isEmpty() {
        return !preferences.contains("config");
    }

    @Override
    public void clear() {
        preferences.edit().remove("versionObject")
                .remove("config")
                .remove("forceUpdate")
                .apply();
    }


    private String serializeConfigVersion(ConfigVersion version) {
        Gson gson = createGson();
        return gson.toJson(version);
    }

    private ConfigVersion deserializeConfigVersion(String gsonConfigVersion) {
        Gson gson = createGson();
        return gson.fromJson(gsonConfigVersion, ConfigVersion.class);
    }

    /**
     * A new Gson is made on each call; nothing is shared between serializing and deserializing.
     */
    private Gson createGson() {
        return new Gson();
    }
}
