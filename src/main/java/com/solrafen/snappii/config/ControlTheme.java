/*
 * Holds the colors, font and translucency of a themed control and fills them from a JSON config;
 * subclasses such as ButtonTheme call parseFromJsonConfig from their constructors.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;

public class ControlTheme {
    private int backgroundColor;
    private int textColor;
    private int tintColor = -1;
    private int pressColor = -1;
    private boolean translucent = false;
    private String font="Verdana";

    /**
     * Missing color keys keep the current values, which are 0 for a new theme, and "titleColor"
     * must hold a "Normal" color object. Without a "font" key the app's global font is used, and
     * either font is added to the config's font collection. A missing "pressColor" gives -1.
     * Returns this theme.
     */
    public ControlTheme parseFromJsonConfig(JsonObject jsonConfig,
                                            Config sectionsConfig){
        if(jsonConfig.has("backgroundColor"))
            this.backgroundColor = Config.jsonToColor(jsonConfig.get("backgroundColor").getAsJsonObject());
        if(jsonConfig.has("titleColor"))
            this.textColor = Config.jsonToColor(jsonConfig.get("titleColor").getAsJsonObject().get("Normal").getAsJsonObject());

        JsonElement jsonFont = jsonConfig.get("font");
        font = jsonFont == null ? SnappiiApplication.getAppTheme().getGlobalFont() : jsonFont.getAsString();
        sectionsConfig.getFonts().add(font);
        JsonElement pressColorJson = jsonConfig.get("pressColor");
        pressColor = pressColorJson != null ? Config.jsonToColor(pressColorJson.getAsJsonObject()) : -1;
        return this;
    }

    public void setBackgroundColor(int backgroundColor){
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColor(){
        return backgroundColor;
    }

    public void setTextColor(int textColor){this.textColor=textColor;}

    public int getTextColor(){return textColor;}

    public void setTranslucent(boolean translucent){this.translucent=translucent;}

    public boolean getTranslucent(){return translucent;}

    public int getPressColor() {
        return pressColor;
    }
}
