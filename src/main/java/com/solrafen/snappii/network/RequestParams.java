package com.solrafen.snappii.network;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects request parameters; later adds with the same key replace earlier ones, and order is not
 * kept.
 */
class RequestParams {
    private final Map<String, Object> params = new HashMap<>();

    // Versions of the add method for various data types.
    // This method returns "this" so we can chain add calls.

    public RequestParams command(String command) {
        params.put("cmd", command);
        return this;
    }

    public RequestParams add(String key, String value) {
        params.put(key, value);
        return this;
    }

    /**
     * A null Boolean throws here rather than being stored.
     */
    public RequestParams add(String key, Boolean value) {
        params.put(key, value.toString());
        return this;
    }

    public RequestParams add(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * @return A new map object containing only string params
     */
    private Map<String, String> getStringParams() {
        Map<String, String> stringParams = new HashMap<>();
        for (Map.Entry<String, Object> pair : params.entrySet()) {
            String key = pair.getKey();
            Object value = pair.getValue();
            // File and stream values are left out of query strings; a null value throws on
            // toString.
            if (!(value instanceof File || value instanceof InputStream)) {
                stringParams.put(key, value.toString());
            }
        }
        return stringParams;
    }


    // Returns the map containing both string and file/stream values
    public Map<String, Object> getParams() {
        // Returns the live map, so changes made by callers affect this object.
        return params;
    }

    public void addToUri(Uri.Builder builder) {
        Map<String, String> stringParams = getStringParams();
        for (String key : stringParams.keySet()) {
            builder.appendQueryParameter(key, stringParams.get(key));
        }
    }

    /**
     * Builds an encoded query such as "cmd=x&a=1", without a leading '?'.
     */
    public String toString() {
        Uri.Builder uri = new Uri.Builder();
        addToUri(uri);
        return uri.build().getEncodedQuery();
    }
}
