package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * What the app tells about the device it runs on: an id that stays the same for this install,
 * the Android version, the model and the language.
 */
public class DeviceInfo {

    private static final String PREFERENCES_NAME = "deviceinfo";
    private static final String KEY_DEVICE_ID = "deviceId";

    private static DeviceInfo instance;

    private final String deviceId;

    private DeviceInfo(Context context) {
        // Read once, so the id stays fixed for the life of the instance.
        deviceId = readDeviceId(context);
    }

    /**
     * Synchronized so two threads cannot build two instances.
     */
    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that the singleton holds no Activity.
            instance = new DeviceInfo(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The platform's ANDROID_ID, or, where the platform gives none, a random id made once and kept
     * in the app's preferences.
     */
    private static String readDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or blank ANDROID_ID falls through to the stored id.
        if (StringUtils.isNotBlank(id)) {
            return id;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        id = preferences.getString(KEY_DEVICE_ID, null);
        if (StringUtils.isBlank(id)) {
            id = UUID.randomUUID().toString();
            // apply() writes in the background. The new id is returned at once either way.
            preferences.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The Android release, e.g. "14".
     */
    public String getDeviceAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Maker and model, e.g. "Google Pixel 7".
     */
    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // This avoids repeating the maker. "Google" with "Pixel 7" gives "Google Pixel 7", while a
        // model already starting with its maker is returned as it is.
        if (StringUtils.isBlank(manufacturer) || StringUtils.startsWithIgnoreCase(model, manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * The device's language code, e.g. "en".
     */
    public String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
