/*
 * Each load reads the bundled JSON file with Gson into a HashMap. get looks ids up in that map and
 * falls back to the caller's default.
 */
package com.solrafen.snappii.application.configloader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.application.LocalizationProvider;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Localizations bundled with the app: assets/config/localizations.json, one JSON object of
 * string id to text. Without the file every lookup gets its default.
 */
public class AssetsLocalizationsProvider implements LocalizationProvider {
    private static final String TAG = AssetsLocalizationsProvider.class.getSimpleName();
    private static final String LOCALIZATIONS_FILE = "config/localizations.json";

    private final Context context;
    /**
     * Starts empty, so every get returns its default until a load succeeds.
     */
    private Map<String, String> localizations = new HashMap<String, String>();

    public AssetsLocalizationsProvider(Context context) {
        this.context = context;
    }

    @Override
    public void load() {
        // The reader and the asset stream are both closed when the block ends, also on failure.
        try (InputStream stream = context.getAssets().open(LOCALIZATIONS_FILE);
             Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            Map<String, String> loaded = new Gson().fromJson(reader, new TypeToken<HashMap<String, String>>() {}.getType());
            // An empty file, or one holding just null, makes Gson return null; the previous map is
            // then kept.
            if (loaded != null) {
                localizations = loaded;
            }
        } catch (Exception e) {
            Log.e(TAG, "Couldn't read " + LOCALIZATIONS_FILE + ": " + e.getMessage());
        }
    }

    @Override
    public String get(String id, String defaultValue) {
        String value = localizations.get(id);
        return value != null ? value : defaultValue;
    }
}
