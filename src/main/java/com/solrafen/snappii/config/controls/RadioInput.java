package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

/**
 * One radio button of a radio group ("groupId" names the group control). Checking it gives the
 * group its value; the images show the checked and unchecked states.
 */
public class RadioInput extends FormInput {

    private String groupId = "";
    /**
     * These start empty, so a button without value or images returns empty strings, not null.
     */
    private String value = "";
    private String yesImage = "";
    private String noImage = "";

    public RadioInput(SnappiiButton button, JsonObject json, Config config) {
        super(button);
        parseFromJson(json);
    }

    /**
     * "groupId" is required; the value and images are optional.
     */
    private void parseFromJson(JsonObject json) {
        // A missing "groupId" makes get return null and this line throw, so the whole parse fails.
        groupId = json.get("groupId").getAsString();
        JsonElement valueJson = json.get("value");
        // A missing or JSON null "value" leaves the value empty.
        if (valueJson != null && !valueJson.isJsonNull()) {
            value = valueJson.getAsString();
        }
        if (json.has("yesImage")) {
            yesImage = json.get("yesImage").getAsString();
        }
        if (json.has("noImage")) {
            noImage = json.get("noImage").getAsString();
        }
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * The value the group takes when this button is checked.
     */
    public String getValue() {
        return value;
    }

    public String getYesImage() {
        return yesImage;
    }

    public String getNoImage() {
        return noImage;
    }
}
