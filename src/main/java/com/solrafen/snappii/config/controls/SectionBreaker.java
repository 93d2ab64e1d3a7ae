package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

/**
 * Coloured bar that divides the sections of a form.
 */
public class SectionBreaker extends SnappiiButton {

    /**
     * Holds the int from Config.jsonToColor; it stays 0 until parseFromJson finds a "color"
     * object.
     */
    private int color;

    public SectionBreaker(SnappiiButton button) {
        super(button);
    }

    /**
     * Without a "color" object the bar stays transparent.
     */
    public void parseFromJson(JsonObject json) {
        if (json.has("color")) {
            color = Config.jsonToColor(json.getAsJsonObject("color"));
        }
    }

    public int getColor() {
        return color;
    }
}
