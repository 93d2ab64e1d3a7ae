package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

/**
 * Holds the value of a set of radio buttons: the value of the checked one. It has no view of its
 * own; its value is submitted under its parameter name and field.
 */
public class RadioGroup extends FormInput implements HasFieldId {

    private FieldId fieldId = FieldId.EMPTY;
    private String defaultValue = "";

    public RadioGroup(SnappiiButton button, JsonObject json, Config config) {
        super(button);
        // Only the parameter name and default are read here; the field id is set afterwards
        // through setFieldId.
        parseFromJson(json);
    }

    private void parseFromJson(JsonObject json) {
        JsonElement parameterName = json.get("parameterName");
        // A missing "parameterName" leaves the parameter name as the base constructor set it.
        if (parameterName != null) {
            setParameterName(parameterName.getAsString());
        }
        JsonElement defaultValueJson = json.get("default");
        // A missing or JSON null "default" keeps the empty default; getAsString on a JSON null
        // would throw.
        if (defaultValueJson != null && !defaultValueJson.isJsonNull()) {
            defaultValue = defaultValueJson.getAsString();
        }
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * The value of the radio button checked when the form opens; empty means none.
     */
    public String getDefaultValue() {
        return defaultValue;
    }
}
