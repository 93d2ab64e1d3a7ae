package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.ui.validation.Validation;

import java.util.ArrayList;
import java.util.List;

/**
 * A control that holds a value the user enters and that is submitted with the form under its
 * parameter name.
 */
public class FormInput extends SnappiiButton {

    /**
     * Until parseFromJson or the setters run, the parameter name is empty and every flag is off.
     */
    private String parameterName = "";
    private boolean required = false;
    private boolean saveInputHistory = false;
    private boolean enableAutoFill = false;
    /**
     * Filled by Config from the input's data type; callers add to the returned list.
     */
    private final List<Validation> validations = new ArrayList<Validation>();

    public FormInput() {
    }

    public FormInput(SnappiiButton button) {
        super(button);
    }

    /**
     * Reads the settings shared by every input; Config calls it once the input is built. Each key
     * is optional and only the value 1 turns a flag on.
     */
    public static void parseFromJson(JsonObject json, FormInput formInput) {
        // Only absence of the key is checked; when absent, the flag keeps its current value. The
        // value must read as a number: Gson also parses the string "1", but a JSON boolean such as
        // true makes getAsInt throw. Any number but 1, such as 0 or 2, turns the flag off.
        JsonElement required = json.get("required");
        if (required != null) {
            formInput.setRequired(required.getAsInt() == 1);
        }
        JsonElement saveInputHistory = json.get("saveInputHistory");
        if (saveInputHistory != null) {
            formInput.setSaveInputHistory(saveInputHistory.getAsInt() == 1);
        }
        JsonElement enableAutoFill = json.get("enableAutoFill");
        if (enableAutoFill != null) {
            formInput.setEnableAutoFill(enableAutoFill.getAsInt() == 1);
        }
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isSaveInputHistory() {
        return saveInputHistory;
    }

    public void setSaveInputHistory(boolean saveInputHistory) {
        this.saveInputHistory = saveInputHistory;
    }

    public boolean isEnableAutoFill() {
        return enableAutoFill;
    }

    /**
     * When on, the input takes its starting value from the data source item the form is opened
     * with.
     */
    public void setEnableAutoFill(boolean enableAutoFill) {
        this.enableAutoFill = enableAutoFill;
    }

    /**
     * Returns the list itself, not a copy, so adding to it changes this input's validations.
     */
    public List<Validation> getValidations() {
        return validations;
    }
}
