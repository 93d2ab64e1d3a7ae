package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Banner ad shown with a control's screen: on when "showFixedBannerAd" is 1, at the "bottom" or
 * top ("fixedPosition"), from the ad unit "adUnitId".
 */
public class AdSettings {

    private boolean showFixedBannerAd = false;
    /**
     * Null when the key is missing.
     */
    private String fixedPosition;
    private String adUnitId;

    /**
     * Every key is optional; a control without them gets settings that show no banner.
     */
    public static AdSettings parse(JsonObject ctrlObj) {
        AdSettings settings = new AdSettings();
        JsonElement showFixedBannerAd = ctrlObj.get("showFixedBannerAd");
        if (showFixedBannerAd != null) {
            // Any number other than 1 turns the banner off. When present, the key must be numeric.
            settings.showFixedBannerAd = showFixedBannerAd.getAsInt() == 1;
        }
        JsonElement fixedPosition = ctrlObj.get("fixedPosition");
        if (fixedPosition != null) {
            // Kept as given. Only "bottom" means bottom; any other value means top.
            settings.fixedPosition = fixedPosition.getAsString();
        }
        JsonElement adUnitId = ctrlObj.get("adUnitId");
        if (adUnitId != null) {
            // Null when the key is missing.
            settings.adUnitId = adUnitId.getAsString();
        }
        return settings;
    }

    public boolean isShowFixedBannerAd() {
        return showFixedBannerAd;
    }

    public String getFixedPosition() {
        return fixedPosition;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
