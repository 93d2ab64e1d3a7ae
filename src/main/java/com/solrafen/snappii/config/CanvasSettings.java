/*
 * Holds a canvas's size, scaling, name, id and tab count, read from one JSON object; only width
 * and scaling can be read back.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonObject;

public class CanvasSettings {

    private Double scaling;
    private Double width;
    private Double height;
    private String name;

    private Integer id;
    private Integer tabCount;

    /**
     * All six keys must be present: Gson returns null for a missing key, and calling getAs... on
     * that null throws a NullPointerException.
     */
    public static CanvasSettings parse(JsonObject canvasSettingsJsonObject){
        CanvasSettings canvasSettings = new CanvasSettings();
        canvasSettings.setId(canvasSettingsJsonObject.get("id").getAsInt());
        canvasSettings.setHeight(canvasSettingsJsonObject.get("height").getAsDouble());
        canvasSettings.setWidth(canvasSettingsJsonObject.get("width").getAsDouble());
        canvasSettings.setScaling(canvasSettingsJsonObject.get("scaling").getAsDouble());
        canvasSettings.setName(canvasSettingsJsonObject.get("name").getAsString());
        canvasSettings.setTabCount(canvasSettingsJsonObject.get("tabCount").getAsInt());
        return canvasSettings;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    /**
     * Unboxes the stored Double, so it must come after setWidth or parse or it throws a
     * NullPointerException; getScaling has the same rule.
     */
    public double getWidth(){
        return width;
    }

    public void setScaling(double scaling) {
        this.scaling = scaling;
    }

    public double getScaling() {
        return scaling;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTabCount(int tabCount) {
        this.tabCount = tabCount;
    }
}
