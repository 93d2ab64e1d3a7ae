/*
 * Holds tracking display options: a routes flag, a refresh rate and a different-colors flag. The
 * static parse method builds an instance from a control's JSON.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

public class TrackingSettings {
    private boolean enableRoutes = false;
    /**
     * Null until set; parse always sets it.
     */
    private Long refreshRate;
    private boolean differentColors = false;

    public boolean isEnableRoutes() {
        return enableRoutes;
    }

    public void setEnableRoutes(boolean enableRoutes) {
        this.enableRoutes = enableRoutes;
    }

    public Long getRefreshRate() {
        return refreshRate;
    }

    public void setRefreshRate(Long refreshRate) {
        this.refreshRate = refreshRate;
    }

    public static TrackingSettings parse(JsonObject ctrlObj) {
        final TrackingSettings trackingSettings = new TrackingSettings();
        // All three keys are required, because a missing one makes get return null and the chained
        // call throw. Flags are true only when equal to 1, and the JSON key differentColor feeds
        // differentColors.
        trackingSettings.setEnableRoutes(ctrlObj.get("enableRoutes").getAsInt() == 1);
        trackingSettings.setRefreshRate(ctrlObj.get("refreshRate").getAsLong());
        trackingSettings.setDifferentColors(ctrlObj.get("differentColor").getAsInt() == 1);
        return trackingSettings;
    }

    public boolean isDifferentColors() {
        return differentColors;
    }

    public void setDifferentColors(boolean differentColors) {
        this.differentColors = differentColors;
    }
}
