/*
 * Keeps the app's settings in Android SharedPreferences and in a JSON file on storage, behind one
 * lazily created shared instance. Simple values are read and written directly in the app-wide
 * settings. Addresses, location and per-control input history go through two inner helpers that
 * store Gson JSON strings under fixed keys. Every preferences file opened through
 * getSharedPreferences is wiped when its stored "prefVersion" is not 3. The form submission start
 * date is kept only in the JSON file; the count is written to both stores but read from the file.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.common.io.Files;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PreferenceManager {

    /**
     * Log tag for this class; the inner helpers declare their own TAG, which hides this one inside
     * them.
     */
    private static final String TAG = PreferenceManager.class.getSimpleName();

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile PreferenceManager sSingleton;
    /**
     * Cached app-wide preferences shared by all callers; it is null until the first getAppSettings
     * call and again after resetCache.
     */
    private static SharedPreferences appSettings;

    private Gson gson;

    private final ListProperty<Address> addresses;
    private final ObjectProperty<Address> currentAddress;
    private final ObjectProperty<Location> currentLocation;

    /**
     * Double-checked locking builds the instance only once, even if several threads race on the
     * first call.
     */
    public static PreferenceManager getInstance() {
        if (sSingleton == null) {
            synchronized (PreferenceManager.class) {
                if (sSingleton == null) {
                    sSingleton = new PreferenceManager();
                }
            }
        }
        return sSingleton;
    }

    private PreferenceManager() {
        // During serialization, fields whose declared class is Bundle are skipped, so the Bundle
        // held by Location or Address is left out of the JSON; no field is skipped by name.
        ExclusionStrategy exclusionStrategy = new ExclusionStrategy() {
            public boolean shouldSkipField(FieldAttributes f) {
                return false;
            }

            public boolean shouldSkipClass(Class<?> clazz) {
                return clazz.getName().equals(Bundle.class.getName());
            }
        };
        gson = new GsonBuilder()
                .addSerializationExclusionStrategy(exclusionStrategy)
                .setVersion(3)
                .create();

        // The TypeToken carries the full ArrayList<Address> type so that Gson can rebuild the list
        // elements as Address.
        addresses = new ListProperty<Address>("addresses", Address.class, new TypeToken<ArrayList<Address>>() {}.getType());
        currentAddress = new ObjectProperty<Address>("currentAddress", Address.class);
        currentLocation = new ObjectProperty<Location>("currentLocation", Location.class);
    }

    public List<Address> getAddresses() {
        return addresses.all();
    }

    public void deleteAddress(Address a) {
        addresses.delete(a);
    }

    public void addAddress(Address a) {
        addresses.add(a);
    }

    public Address getCurrentAddress() {
        // A stored address overrides the lookup; only when none is stored, or the JSON fails to
        // parse, is an address looked up from the current location.
        Address a = currentAddress.get();
        if (a == null) {
            a = LocationUtils.getAddressByLocation(getCurrentLocation());
        }
        return a;
    }

    public void setCurrentAddress(Address currentAddress) {
        this.currentAddress.set(currentAddress);
    }

    public Location getCurrentLocation() {
        // Falls back to LocationUtils' default when no location is stored or the stored JSON
        // cannot be parsed.
        Location l = currentLocation.get();
        if (l == null) {
            l = LocationUtils.getDefaultLocation();
        }
        return l;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation.set(currentLocation);
    }

    public boolean getUseCurrentLocation() {
        // Defaults to true when the key was never written.
        return getAppSettings().getBoolean("useCurrentLocation", true);
    }

    public void setUseCurrentLocation(boolean useCurrentLocation) {
        getAppSettings().edit().putBoolean("useCurrentLocation", useCurrentLocation).apply();
    }

    public String getDistanceUnit() {
        // Defaults to "Kilometers" when no unit was saved.
        return getAppSettings().getString("distanceUnit", "Kilometers");
    }

    public void setDistanceUnit(String distanceUnit) {
        getAppSettings().edit().putString("distanceUnit", distanceUnit).apply();
    }

    /**
     * Get default application wide shared preferences
     * @return SharedPreferences
     */
    public static SharedPreferences getAppSettings() {
        // The class lock is also taken by resetCache, so a reset cannot interleave with the lazy
        // load.
        synchronized (PreferenceManager.class) {
            if (appSettings == null) {
                // The name depends on the loaded Config, so the cache must be reset when the
                // config changes, or the old file stays in use.
                String spName = getUserInfoSettingsName();
                Log.d(TAG, spName);
                appSettings = getSharedPreferences(spName);
            }
            return appSettings;
        }
    }

    /**
     * Get name of the app wide settings which should be app-specific
     */
    public static String getUserInfoSettingsName() {
        Config config = SnappiiApplication.getConfig();
        // Example: if getAppDbId returns 42, the name is "appInfo42"; with no config it is
        // "appInfo".
        return config == null ? "appInfo" : "appInfo" + config.getAppDbId();
    }

    /**
     * Whether application starting very first time after installation
     */
    public boolean isFirstAppRun() {
        // Reads the shared "appinfo" file, not the per-app settings returned by getAppSettings.
        SharedPreferences configStoragePreferences = getSharedPreferences("appinfo");
        String key = "firstAppRun";
        // In preview mode each previewed app id gets its own flag, e.g. "firstAppRun-abc", so each
        // previewed app has its own first run.
        if (SnappiiApplication.getInstance().isPreview()) {
            key = key + "-" + SnappiiApplication.getConfig().getAppId();
        }
        // Reading the flag also consumes it: the first call returns true and stores false, so each
        // later call returns false.
        boolean res = configStoragePreferences.getBoolean(key, true);

        //mark as not first launch
        SharedPreferences.Editor editor = configStoragePreferences.edit();
        editor.putBoolean(key, false);
        editor.apply();

        return res;
    }

    /**
     * Check for the first opening Community tab.
     */
    public boolean isCommunityTabFirstOpened() {
        SharedPreferences configStoragePreferences = getSharedPreferences("appinfo");
        // Like isFirstAppRun, this returns true only once for the file, because it stores false
        // straight after reading.
        boolean res = configStoragePreferences.getBoolean("communityTabOpened", true);

        SharedPreferences.Editor editor = configStoragePreferences.edit();
        editor.putBoolean("communityTabOpened", false);
        editor.apply();

        return res;
    }

    /**
     * Get Input History List for control
     * @return List of strings (could be empty)
     */
    public List<String> getHistoryForControl(String controlId) {
        // History lives in the app settings under the key controlId + "_history"; a control with
        // no saved history gets an empty list.
        ListProperty<String> historyProperty = new ListProperty<String>(
                controlId + "_history", String.class, new TypeToken<ArrayList<String>>() {}.getType());
        return historyProperty.all();
    }

    /**
     * Set Input History List for control
     */
    public void setHistoryForControl(String controlId, List<String> history) {
        ListProperty<String> historyProperty = new ListProperty<String>(
                controlId + "_history", String.class, new TypeToken<ArrayList<String>>() {}.getType());
        // Replaces the whole stored list with the given one; nothing is merged.
        historyProperty.save(history);
    }

    /**
     * Get SharedPreferences with specified name, cleared when their version differs
     */
    public static SharedPreferences getSharedPreferences(String name) {
        SharedPreferences preferences = SnappiiApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        // A missing version or any version other than 3 clears every entry in the file before
        // stamping 3, so a brand-new file is stamped on first open.
        if (!preferences.contains("prefVersion") || preferences.getInt("prefVersion", -1) != 3) {
            preferences.edit().clear().putInt("prefVersion", 3).apply();
        }
        return preferences;
    }

    public static SharedPreferences getConfigStoragePreferences(String appId) {
        // Each app id gets its own config file, passed through the same version check.
        String configId = "appconfig-" + appId;
        return getSharedPreferences(configId);
    }

    public static SharedPreferences getPendingUpdateConfigStoragePreferences(String appId) {
        // Kept apart from the current config file, so a pending update can be stored without
        // touching the current one.
        String configId = "appconfig_update-" + appId;
        return getSharedPreferences(configId);
    }

    /**
     * Read settings that should be stored persistently and non-config related
     */
    public JsonElement readPersistentSettings() throws Exception {
        JsonElement result;
        String filename = getUserInfoSettingsName();
        // Uses the same base name as the app settings, so each app database id has its own JSON
        // file under "settings".
        File persistentSettingsFIle = SnappiiApplication.getInstance().getFileManager().fileToStorage("settings", filename, "json");
        if (persistentSettingsFIle.exists()) {
            result = new JsonParser().parse(new FileReader(persistentSettingsFIle));
        } else {
            // Without a file, returns defaults: a count of 0 and a start date of 0, which
            // getFormSubmissionStartPeriod reads as "unset".
            result = new JsonObject();
            result.getAsJsonObject().addProperty("formSubmissionCount", 0);
            result.getAsJsonObject().addProperty("formSubmissionStartDate", 0L);
        }
        return result;
    }

    /**
     * Write persistent settings
     */
    public void writePersistentSettings(JsonElement content) throws Exception {
        String filename = getUserInfoSettingsName();
        File settingsFile = SnappiiApplication.getInstance().getFileManager().fileToStorage("settings", filename, "json");
        // Overwrites the whole file with the element's compact JSON text in UTF-8.
        Files.write(content.toString(), settingsFile, Charset.forName("UTF-8"));
    }

    public int getFormSubmissionCount() {
        int res = 0;
        try {
            // Any failure (unreadable file, missing key, non-object root) yields 0.
            res = readPersistentSettings().getAsJsonObject().get("formSubmissionCount").getAsInt();
        } catch (Exception e) {}
        return res;
    }

    public void setFormSubmissionCount(int count) {
        // The preferences copy is written but never read here; getFormSubmissionCount reads only
        // the file.
        getAppSettings().edit().putInt("formSubmissionCount", count).apply();

        try {
            // Read-modify-write keeps the other keys in the file; a failure is logged and the
            // count is not saved to the file.
            JsonElement settings = readPersistentSettings();
            settings.getAsJsonObject().addProperty("formSubmissionCount", count);
            writePersistentSettings(settings);
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName() + " while saving form submission count");
        }
    }

    public Date getFormSubmissionStartPeriod() {
        Date res = null;
        try {
            long time = readPersistentSettings().getAsJsonObject().get("formSubmissionStartDate").getAsLong();
            // A stored 0 means no start date was set, so null is returned instead of the epoch.
            if (time != 0) {
                res = new Date(time);
            }
        } catch (Exception e) {}
        return res;
    }

    public void setFormSubmissionStartPeriod(Date start) {
        try {
            JsonElement settings = readPersistentSettings();
            // A null start throws inside the try, so it is logged rather than propagated.
            settings.getAsJsonObject().addProperty("formSubmissionStartDate", start.getTime());
            writePersistentSettings(settings);
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName() + " while saving form submission start period");
        }
    }

    public static void resetCache() {
        synchronized (PreferenceManager.class) {
            // The next getAppSettings call re-reads the settings name from the config and opens
            // that file.
            appSettings = null;
        }
    }

    /**
     * Stores one object as a Gson JSON string under a fixed key in the app settings.
     */
    private class ObjectProperty<T> {
        private final String key;
        private final Class<T> clazz;
        private final String TAG;

        public ObjectProperty(String key, Class<T> clazz) {
            this.key = key;
            this.clazz = clazz;
            TAG = "ObjectProperty<" + clazz.getSimpleName() + ">";
        }

        public T get() {
            SharedPreferences sp = getAppSettings();
            String json = sp.getString(key, null);
            T result = null;
            // A missing or blank value yields null; malformed JSON is logged and also yields null.
            if (StringUtils.isNotBlank(json)) {
                try {
                    result = gson.fromJson(json, clazz);
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return result;
        }

        public void set(T t) {
            // Setting null stores the JSON text "null", which get turns back into null.
            getAppSettings().edit().putString(key, gson.toJson(t)).apply();
        }
    }

    /**
     * Stores a whole list as one JSON array string; clazz is used only to name the log tag, while
     * type drives deserialization.
     */
    private class ListProperty<T> {
        private final String key;
        private final Type type;
        private final String TAG;

        public ListProperty(String key, Class<T> clazz, Type type) {
            super();
            this.key = key;
            this.type = type;
            TAG = "ListProperty<" + clazz.getSimpleName() + ">";
        }

        /**
         * Items are matched by toString, not equals, so two objects with the same text count as
         * equal.
         */
        public void delete(T t) {
            List<T> result = all();
            if (!result.isEmpty()) {
                for (T r : result) {
                    if (r.toString().equals(t.toString())) {
                        // Only the first match is removed; the break right after stops the
                        // for-each from going on over the changed list, which would throw
                        // ConcurrentModificationException.
                        result.remove(r);
                        save(result);
                        break;
                    }
                }
            }
        }

        /**
         * Skips the add when an item with the same toString text is already stored, so no
         * duplicates by text are saved.
         */
        public void add(T t) {
            List<T> result = all();
            for (T r : result) {
                if (r.toString().equals(t.toString())) {
                    return;
                }
            }
            result.add(t);
            save(result);
            return;
        }

        public void save(List<T> t) {
            SharedPreferences sp = getAppSettings();
            SharedPreferences.Editor sp_editor = sp.edit();
            String sAddresses = gson.toJson(t);
            sp_editor.putString(key, sAddresses);
            sp_editor.apply();
        }

        public List<T> all() {
            SharedPreferences sp = getAppSettings();
            String sAddresses = sp.getString(key, null);
            ArrayList<T> result = new ArrayList<T>();
            if (StringUtils.isNotBlank(sAddresses)) {
                // Parsing uses the full generic type given to the constructor, so elements come
                // back as T rather than as maps.
                result = gson.fromJson(sAddresses, type);
            }
            return result;
        }
    }

}
