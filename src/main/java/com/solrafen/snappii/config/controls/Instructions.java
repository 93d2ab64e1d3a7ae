/*
 * Holds the instruction text, error text, their colours, font size, margin and validation regex of
 * an input, all filled once by fromJson. The class has only getters, so an instance does not
 * change after parsing. Keys missing from the JSON leave the defaults in place: gray and red
 * colours, size 12, margin 0, and null for the three strings.
 */
package com.solrafen.snappii.config.controls;

import android.graphics.Color;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

/**
 * Instruction line shown above an input, the error text that replaces it when the input is not
 * valid, and the regex a custom text input is checked against.
 */
public class Instructions {

    private String instructionsMessage;
    private String errorMessage;
    private int instructionsFontColor = Color.GRAY;
    private int errorMessageFontColor = Color.RED;
    private double fontSize = 12;
    private int margin = 0;
    private String validationRegex;

    /**
     * Every key is optional; colours are {"red", "green", "blue", "alpha"} objects.
     */
    public static Instructions fromJson(JsonObject json) {
        Instructions instructions = new Instructions();
        JsonElement instructionsMessage = json.get("instructionsMessage");
        // A key that holds a JSON null is skipped like a missing key, so the message stays null
        // instead of getAsString failing on a JsonNull.
        if (instructionsMessage != null && !instructionsMessage.isJsonNull()) {
            instructions.instructionsMessage = instructionsMessage.getAsString();
        }
        JsonElement errorMessage = json.get("errorMessage");
        if (errorMessage != null && !errorMessage.isJsonNull()) {
            instructions.errorMessage = errorMessage.getAsString();
        }
        // These keys are checked with has() only, so their value must be a colour object; a JSON
        // null is not skipped here as it is for the strings.
        if (json.has("instructionsFontColor")) {
            instructions.instructionsFontColor = Config.jsonToColor(json.getAsJsonObject("instructionsFontColor"));
        }
        if (json.has("errorMessageFontColor")) {
            instructions.errorMessageFontColor = Config.jsonToColor(json.getAsJsonObject("errorMessageFontColor"));
        }
        if (json.has("fontSize")) {
            // getAsDouble reads a JSON number or a numeric string, while the margin goes through
            // getAsInt, so a margin of 3.7 is stored as 3.
            instructions.fontSize = json.get("fontSize").getAsDouble();
        }
        if (json.has("margin")) {
            instructions.margin = json.get("margin").getAsInt();
        }
        JsonElement validationRegex = json.get("validationRegex");
        if (validationRegex != null && !validationRegex.isJsonNull()) {
            instructions.validationRegex = validationRegex.getAsString();
        }
        return instructions;
    }

    public String getInstructionsMessage() {
        return instructionsMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getInstructionsFontColor() {
        return instructionsFontColor;
    }

    public int getErrorMessageFontColor() {
        return errorMessageFontColor;
    }

    public double getFontSize() {
        return fontSize;
    }

    public int getMargin() {
        return margin;
    }

    public String getValidationRegex() {
        return validationRegex;
    }
}
