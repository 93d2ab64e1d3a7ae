/*
 * Each load chooses between a server request and the cache, and keeps the result as the map that
 * get reads. load calls loadFromServer when reloading is forced or the cache holds nothing, and
 * stores any non-null answer in the cache. It restores the cache only when the server gave
 * nothing. Until load runs, get returns only the caller's defaults.
 */
package com.solrafen.snappii.application;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.network.HttpClientFactory;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Localizations of a customized app, asked from the request processor ("getLocalizations") and
 * kept in a cache. Without alwaysReload the cache is used as soon as it holds anything; with it
 * (non-production branches) the server is asked on every load and the cache is only a fallback.
 */
public class CachedServerLocalizationProvider implements LocalizationProvider {
    private static final String TAG = CachedServerLocalizationProvider.class.getSimpleName();

    private final SnappiiAppModule appModule;
    private final LocalizationsCache cache;
    private final boolean alwaysReload;
    /**
     * Replaced as a whole by each load; while it is still empty, every get returns its default.
     */
    private Map<String, String> localizations = new HashMap<String, String>();

    public CachedServerLocalizationProvider(SnappiiAppModule appModule, LocalizationsCache cache) {
        this(appModule, cache, false);
    }

    public CachedServerLocalizationProvider(SnappiiAppModule appModule, LocalizationsCache cache, boolean alwaysReload) {
        this.appModule = appModule;
        this.cache = cache;
        this.alwaysReload = alwaysReload;
    }

    @Override
    public void load() {
        Map<String, String> result = null;
        // Example: with alwaysReload false and a filled cache, no request is made and the map
        // comes from restore. With an empty cache, a failed request also falls through to restore.
        if (alwaysReload || cache.isEmpty()) {
            result = loadFromServer();
            if (result != null) {
                // Only a non-null answer is stored, so a failed request leaves the older cache in
                // place; an empty map from the server is stored too.
                cache.store(result);
            }
        }
        if (result == null) {
            result = cache.restore();
        }
        localizations = result;
    }

    @Override
    public String get(String id, String defaultValue) {
        String value = localizations.get(id);
        return value != null ? value : defaultValue;
    }

    /**
     * @return the server's id-to-text map, or null when the request or its answer fails
     */
    private Map<String, String> loadFromServer() {
        FormBody body = new FormBody.Builder()
                .add("cmd", "getLocalizations")
                .add("appDbId", String.valueOf(appModule.getAppId()))
                .add("format", "json")
                .build();
        Request request = new Request.Builder()
                .url(appModule.getProcessorUrlProvider().getProcessorUrl())
                .post(body)
                .build();
        try (Response response = HttpClientFactory.createHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "Localizations request failed: HTTP " + response.code());
                return null;
            }
            // A body that is not a JSON object throws here and is caught below, so the method
            // gives null.
            JsonObject json = new JsonParser().parse(response.body().string()).getAsJsonObject();
            Map<String, String> result = new HashMap<String, String>();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                // Nested objects, arrays and JSON null are skipped; a number or boolean is kept as
                // its text, so {"a":1} gives "1".
                if (entry.getValue().isJsonPrimitive()) {
                    result.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            return result;
        } catch (Exception e) {
            // Any network or parse failure ends as null, so load falls back to the cache.
            Log.e(TAG, "Couldn't load localizations: " + e.getMessage(), e);
            return null;
        }
    }
}
