/*
 * Reads a multi-line entry input's extra settings from its JSON config once the table-input base
 * constructor has run. The settings are a placeholder message, optional instructions and whether a
 * remove-all button is shown, and they are exposed through read-only getters.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public class MultilineEntryInput extends AbstractTableInput {

    private String placeholderMessage = "";
    private boolean showRemoveAllButton = false;

    /**
     * Stays null when the JSON has no instructions key.
     */
    private Instructions instructions = null;

    public MultilineEntryInput(SnappiiButton frameSnappiiButton, JsonObject inputObj, Config config) {
        super(frameSnappiiButton, inputObj, config);

        parseFromJson(inputObj, config);
    }

    private void parseFromJson(JsonObject inputObj, Config config) {
        if (inputObj.has("placeholderMessage")) {
            placeholderMessage = inputObj.get("placeholderMessage").getAsString();
        }

        if (inputObj.has("instructions")) {
            instructions = Instructions.fromJson(inputObj.get("instructions").getAsJsonObject());
        }

        if (inputObj.has("showRemoveAllButton")) {
            // Only the number 1 turns the button on. Zero or any other number leaves it off, and a
            // non-numeric value makes getAsInt throw.
            showRemoveAllButton = inputObj.get("showRemoveAllButton").getAsInt() == 1;
        }
    }

    public String getPlaceholderMessage() {
        return placeholderMessage;
    }

    public Instructions getInstructions() {
        return instructions;
    }

    public boolean isShowRemoveAllButton() {
        return showRemoveAllButton;
    }
}
