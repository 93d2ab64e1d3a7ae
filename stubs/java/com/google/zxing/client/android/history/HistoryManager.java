/*
 * Stand-in for the ZXing Barcode Scanner app's scan history (com.google.zxing.client.android),
 * which no registry serves: the scans, newest first, kept in the app's preferences.
 */
package com.google.zxing.client.android.history;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the scans as one JSON array in private preferences, newest first, where ZXing's scanner
 * uses a SQLite database; every call reads and rewrites the whole array.
 */
public final class HistoryManager {

    private static final String KEY = "history";
    private final SharedPreferences preferences;

    public HistoryManager(Activity activity) {
        preferences = activity.getSharedPreferences("com.google.zxing.client.android.history", Context.MODE_PRIVATE);
    }

    public boolean hasHistoryItems() {
        return read().length() > 0;
    }

    public List<HistoryItem> buildHistoryItems() {
        JSONArray items = read();
        List<HistoryItem> result = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            Result scan = new Result(item.optString("text"), null, null,
                    BarcodeFormat.valueOf(item.optString("format")), item.optLong("timestamp"));
            result.add(new HistoryItem(scan, item.optString("details", null)));
        }
        return result;
    }

    public void addHistoryItem(Result result) {
        JSONArray items = read();
        JSONArray updated = new JSONArray();
        try {
            updated.put(new JSONObject().put("text", result.getText())
                    .put("format", result.getBarcodeFormat().toString())
                    .put("timestamp", result.getTimestamp()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < items.length(); i++) {
            // Older scans with the same text are always dropped; ZXing keeps them when its
            // remember-duplicates setting is on.
            if (!result.getText().equals(items.optJSONObject(i).optString("text"))) {
                updated.put(items.opt(i));
            }
        }
        write(updated);
    }

    public void addHistoryItemDetails(String itemID, String itemDetails) {
        JSONArray items = read();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (itemID.equals(item.optString("text"))) {
                try {
                    item.put("details", itemDetails);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                break;
            }
        }
        write(items);
    }

    public void deleteHistoryItem(int number) {
        JSONArray items = read();
        items.remove(number);
        write(items);
    }

    private JSONArray read() {
        try {
            return new JSONArray(preferences.getString(KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void write(JSONArray items) {
        preferences.edit().putString(KEY, items.toString()).apply();
    }
}
