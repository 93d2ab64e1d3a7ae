/*
 * Holds the settings of a date/time form input: its format, a bound field id, a placeholder and a
 * default value read from JSON. The format goes through DataType.resolveType, so an unknown format
 * string becomes TEXT rather than DATETIME.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValue;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class DatetimeInput extends LoginSignUpInput implements HasFieldId, HasDefaultValue {
    private static final String TAG = DatetimeInput.class.getName();
    /**
     * Stays null when the JSON has no "default" key, or when every entry of a default array is
     * blank.
     */
    private String defaultValue;
    /**
     * Kept as DATETIME only when the JSON has no "format" key; a format that is present always
     * replaces it.
     */
    private DataType format = DataType.DATETIME;
    private FieldId fieldId = FieldId.EMPTY;

    private String placeHolder = "";
    /**
     * Taken when the object is built and taken again each time the placeholder is set.
     */
    private Calendar curDateTime = Calendar.getInstance();

    public DatetimeInput(SnappiiButton button) {
        super(button);
    }

    public DatetimeInput(SnappiiButton button, JsonObject data) {
        super(button, data);
        parseFromJson(data);
    }

    private void parseFromJson(JsonObject data) {
        JsonElement formatJson = data.get("format");
        if (formatJson != null) {
            setFormat(DataType.resolveType(formatJson.getAsString()));
        }
        if (data.get("default") != null) {
            JsonElement dafaultValue = data.get("default");
            // For an array such as ["", "today"], the first non-blank item ("today") wins and the
            // loop returns at once. Later items are ignored.
            if (dafaultValue.isJsonArray()) {
                JsonArray defaultValueArray = dafaultValue.getAsJsonArray();
                for (JsonElement defaultValueArrayItem : defaultValueArray) {
                    String defaultValue = defaultValueArrayItem.getAsString();
                    if (StringUtils.isNotBlank(defaultValue)) {
                        setDefaultValue(defaultValue);
                        return;
                    }
                }
            } else {
                // A non-array default is stored as given, even when it is blank.
                setDefaultValue(dafaultValue.getAsString());
            }
        }
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
        curDateTime = Calendar.getInstance();
    }

    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType format) {
        this.format = format;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
