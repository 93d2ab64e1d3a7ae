package com.solrafen.snappii.iap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * When full-screen ads are shown, from the config's "interstitialAds" object: which screens count
 * towards the next ad ("showAdsOnTabs", "showAdsOnDetailViews", "showAdsOnCustomButtonViews",
 * each 1/true to count), after how many counted screens one is shown ("randomBound"; 0 or less
 * shows none) and from which ad unit ("adUnitId").
 */
public class InterstitialAdSettings {

    /**
     * These defaults hold when a key is missing or JSON null: no screen counts, no ad is shown and
     * the ad unit stays empty.
     */
    private boolean showAdsOnTabs = false;
    private boolean showAdsOnDetailViews = false;
    private boolean showAdsOnCustomButtonViews = false;
    private int randomBound = 0;
    private String adUnitId = "";

    /**
     * Every key is optional.
     */
    public static InterstitialAdSettings parse(JsonObject json) {
        InterstitialAdSettings settings = new InterstitialAdSettings();
        settings.showAdsOnTabs = getFlag(json, "showAdsOnTabs");
        settings.showAdsOnDetailViews = getFlag(json, "showAdsOnDetailViews");
        settings.showAdsOnCustomButtonViews = getFlag(json, "showAdsOnCustomButtonViews");
        // A value that is not a number makes getAsInt throw, so parse fails instead of falling
        // back to 0.
        JsonElement bound = json.get("randomBound");
        if (bound != null && !bound.isJsonNull()) {
            settings.randomBound = bound.getAsInt();
        }
        JsonElement adUnit = json.get("adUnitId");
        if (adUnit != null && !adUnit.isJsonNull()) {
            settings.adUnitId = adUnit.getAsString();
        }
        return settings;
    }

    /**
     * A flag given as true/false or as 1/0 (number or text).
     */
    private static boolean getFlag(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return false;
        }
        // getAsString also reads numbers and booleans, so 1, "1", true and "TRUE" all count. 2,
        // "1.0" and "yes" read as false.
        String text = element.getAsString();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public boolean isShowAdsOnTabs() {
        return showAdsOnTabs;
    }

    public boolean isShowAdsOnDetailViews() {
        return showAdsOnDetailViews;
    }

    public boolean isShowAdsOnCustomButtonViews() {
        return showAdsOnCustomButtonViews;
    }

    public int getRandomBound() {
        return randomBound;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
