/*
 * Holds the result of the app info request: the config version and, when present, the details of a
 * customized app, parsed from a JSON object under an info member.
 */
package com.solrafen.snappii.application.live;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrafen.snappii.application.configloader.ConfigVersion;

import java.text.ParseException;

public class AppInfo {

    private ConfigVersion configVersion;
    private CustomizedAppInfo customizedAppInfo;

    public ConfigVersion getConfigVersion() {
        return configVersion;
    }

    public CustomizedAppInfo getCustomizedAppInfo() {
        return customizedAppInfo;
    }

    /**
     * Expects a top-level object with an info member. A version that throws JsonParseException
     * becomes version -1. Customized details stay null both when the customizedApp member is
     * missing and when its expiration date cannot be parsed.
     */
    public static AppInfo fromJson(String appInfoJsonString) {
        JsonElement root = new JsonParser().parse(appInfoJsonString);
        JsonObject infoRoot = root.getAsJsonObject().getAsJsonObject("info");
        AppInfo result = new AppInfo();

        try {
            result.configVersion = ConfigVersion.fromAppVersion(infoRoot.get("version").getAsLong());
        } catch (JsonParseException e) {
            result.configVersion = ConfigVersion.fromAppVersion(-1L);
        }

        if (infoRoot.has("customizedApp")) {
            try {
                JsonObject customizedAppRoot = infoRoot.getAsJsonObject("customizedApp");
                result.customizedAppInfo = CustomizedAppInfo.fromJson(customizedAppRoot);
            } catch (ParseException e) {
                result.customizedAppInfo = null;
            }
        }

        return result;
    }

}
