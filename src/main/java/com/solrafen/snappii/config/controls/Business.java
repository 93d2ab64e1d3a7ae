package com.solrafen.snappii.config.controls;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * A business found near the user or by a search: its name, description, web address, logo,
 * addresses and distance from the user in kilometres. Favorites keep it as its JSON form.
 */
public class Business {

    private static final String TAG = Business.class.getSimpleName();

    private String name = "";
    private String description = "";
    private String url = "";
    private String logo = "";
    /**
     * Kilometres from the user; 0 when the text gives none.
     */
    private double distance;
    private List<Address> addresses = new ArrayList<Address>();

    /**
     * Returns null for an empty or unreadable text, so a damaged stored favorite is skipped.
     */
    public static Business getBusinessFromJson(String json) {
        // Empty text returns early instead of going to Gson.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Malformed text makes Gson throw JsonParseException, caught below.
            Business business = new Gson().fromJson(json, Business.class);
            // An explicit null "addresses" in the text leaves the list null. Replace it so a
            // parsed business always has a list.
            if (business != null && business.addresses == null) {
                business.addresses = new ArrayList<Address>();
            }
            return business;
        } catch (JsonParseException e) {
            Log.e(TAG, "Cannot read business: " + e.getMessage());
            return null;
        }
    }

    /**
     * The text that getBusinessFromJson reads back.
     */
    public String getJson() {
        return new Gson().toJson(this);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getLogo() {
        return logo;
    }

    public double getDistance() {
        return distance;
    }

    public List<Address> getAddresses() {
        return addresses;
    }
}
