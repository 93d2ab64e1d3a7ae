/*
 * Holds the settings of a text input control. The JSON constructor reads data type, default value,
 * copy flag, maximum length and instructions. The one-argument constructor skips parsing, so every
 * field keeps its initial value until a setter runs. Placeholder, scrollable and fieldId are set
 * only through setters in this class.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValue;

public class TextInput extends LoginSignUpInput implements HasFieldId, HasDefaultValue {

	/**
	 * These initial values act as defaults when the JSON lacks the matching key: TEXT, empty
	 * strings, FieldId.EMPTY, false and 0.
	 */
	private DataType dataType = DataType.TEXT;
	private String defaultValue = "";
	private FieldId fieldId = FieldId.EMPTY;
	private String placeHolder = "";
	private boolean scrollable;
	private boolean sendDataCopy = false;
	private int maxValue = 0;
    private Instructions instructions = null;

	public TextInput(SnappiiButton button) {
		super(button);
	}

	public TextInput(SnappiiButton button, JsonObject json) {
		super(button, json);
		parseFromJson(json);
	}

	private void parseFromJson(JsonObject json) {
	    JsonElement dataTypeJson = json.get("dataType");
	    if (dataTypeJson != null) {
	        // DataType.resolveType converts the string, and the result replaces the TEXT default.
	        dataType = DataType.resolveType(dataTypeJson.getAsString());
	    }

	    JsonElement defaultValueJson = json.get("default");
        if (defaultValueJson != null) {
	        defaultValue = defaultValueJson.getAsString();
	    }

		JsonElement sendDataCopyJson = json.get("sendDataCopy");
		if (sendDataCopyJson != null) {
			// Only a string form of exactly 1 enables the copy; values such as true or 2 leave it
			// false.
			sendDataCopy = "1".equals(json.get("sendDataCopy").getAsString());
		}

		if (json.has("maxLength")) {
			// maxLength is stored as maxValue; 0 is kept when the key is absent.
			maxValue = json.get("maxLength").getAsInt();
		}

        if (json.has("instructions")) {
            // Instructions stay null unless present. The value must be a JSON object, or
            // getAsJsonObject throws.
            instructions = Instructions.fromJson(json.get("instructions").getAsJsonObject());
        }
	}

	public String getPlaceHolder() {
		return placeHolder;
	}

	public void setPlaceHolder(String placeHolder) {
		this.placeHolder = placeHolder;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isScrollable() {
		return scrollable;
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public void setFieldId(FieldId fieldId) {
		this.fieldId = fieldId;
	}

	@Override
	public FieldId getFieldId() {
		return fieldId;
	}

	public boolean isSendDataCopy() {
		return sendDataCopy;
	}

	public int getMaxValue() {
		return maxValue;
	}

    public Instructions getInstructions() {
        return instructions;
    }
}
