package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

/**
 * Read-only field whose value is computed from a formula over the form's other controls. The
 * result type follows the control type: "NumberCalculatedField" gives a number,
 * "DatetimeCalculatedField" a date/time (or the "format" given), anything else text.
 */
public class CalculatedField extends FormInput implements HasFieldId {

    public enum Alignment {
        LEFT,
        CENTER,
        RIGHT
    }

    private String formula = "";
    private DataType typeCalculatedField = DataType.TEXT;
    private FieldId fieldId = FieldId.EMPTY;
    private String placeHolder = "";
    private Alignment alignment = Alignment.LEFT;
    private boolean showFrame = true;
    private boolean visible = true;
    /**
     * Scaled to the screen; 0 means the app's default text size.
     */
    private double fontSize = 0;
    /**
     * Null keeps the view's default text colour.
     */
    private Integer fontColor = null;
    private boolean recalculateOnSubmit = false;

    /**
     * A bare field with only an id, for formulas evaluated outside a configured form.
     */
    public CalculatedField(String controlId) {
        // No config is parsed here, so the type stays TEXT and the field id stays EMPTY.
        setControlId(controlId);
    }

    public CalculatedField(SnappiiButton button, JsonObject json, Config config) {
        super(button);
        parseFromJson(json, config);
    }

    /**
     * Every key is optional; flags are on only for 1 and "alignment" is "left", "center" or
     * "right" in any case.
     */
    private void parseFromJson(JsonObject json, Config config) {
        // Relies on the control type set by the super constructor, so parsing must come after it.
        String type = getControlTypeConfig();
        if ("NumberCalculatedField".equals(type)) {
            typeCalculatedField = DataType.NUMBER;
        } else if ("DatetimeCalculatedField".equals(type)) {
            // A "format" key replaces DATETIME with whatever type DataType.resolveType gives for
            // that text.
            typeCalculatedField = json.has("format")
                    ? DataType.resolveType(json.get("format").getAsString()) : DataType.DATETIME;
        } else {
            typeCalculatedField = DataType.TEXT;
        }

        JsonElement formulaJson = json.get("formula");
        // A JSON null keeps the empty formula, because getAsString on a JSON null throws.
        if (formulaJson != null && !formulaJson.isJsonNull()) {
            formula = formulaJson.getAsString();
        }
        if (json.has("fieldId")) {
            fieldId = FieldId.parseFromJson(json, "fieldId");
        }
        if (json.has("placeHolder")) {
            placeHolder = json.get("placeHolder").getAsString();
        }
        if (json.has("alignment")) {
            String alignmentText = json.get("alignment").getAsString();
            if ("right".equalsIgnoreCase(alignmentText)) {
                alignment = Alignment.RIGHT;
            } else if ("center".equalsIgnoreCase(alignmentText)) {
                alignment = Alignment.CENTER;
            } else {
                // Any other text, including an empty one, falls back to LEFT.
                alignment = Alignment.LEFT;
            }
        }
        if (json.has("showFrame")) {
            // Only exactly 1 turns a flag on; 0, 2 or any other number turns it off.
            showFrame = json.get("showFrame").getAsInt() == 1;
        }
        if (json.has("visible")) {
            visible = json.get("visible").getAsInt() == 1;
        }
        if (json.has("fontSize")) {
            // Scaled once at parse time, for example 14 with a scaleY of 1.5 gives 21.
            fontSize = json.get("fontSize").getAsDouble() * config.getScaleY();
        }
        if (json.has("fontColor")) {
            // Stays null when the key is missing, so the view keeps its own colour.
            fontColor = Config.jsonToColor(json.getAsJsonObject("fontColor"));
        }
        if (json.has("recalculateOnSubmit")) {
            recalculateOnSubmit = json.get("recalculateOnSubmit").getAsInt() == 1;
        }
        if (json.has("parameterName")) {
            setParameterName(json.get("parameterName").getAsString());
        }
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * The type of the computed value.
     */
    public DataType getFieldType() {
        return typeCalculatedField;
    }

    public void setTypeCalculatedField(DataType typeCalculatedField) {
        this.typeCalculatedField = typeCalculatedField;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public boolean isShowFrame() {
        return showFrame;
    }

    public boolean isVisible() {
        return visible;
    }

    public double getFontSize() {
        return fontSize;
    }

    public Integer getFontColor() {
        return fontColor;
    }

    public boolean isRecalculateOnSubmit() {
        return recalculateOnSubmit;
    }
}
