/*
 * Holds one field of a PDF form and converts it to and from JSON with Gson. fromJson reads each
 * property through helpers that use a default when the property is missing or JSON null. toJson
 * writes every property back under the same names, so a field that is read and then written keeps
 * its data, apart from the rounding of whole-number properties. The public fields are read and set
 * directly by the viewer.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;

/**
 * A field of a PDF form as the form page reports it: its id, kind, title, value, where it sits
 * (page, position and size), and whether the user placed it or changed it. It travels as JSON
 * between the page and the app and is submitted with the form.
 */
public class PdfField implements Serializable {

    private static final long serialVersionUID = 1L;

    public int fieldId;
    public FieldType itemType = FieldType.UNKNOWN;
    public String title = "";
    public String value = "";
    public int page;
    public float x;
    public float y;
    public int width;
    public int height;
    public boolean isUserField;
    public boolean isChanged;

    /**
     * The text must hold a JSON object; other text makes parsing or getAsJsonObject throw.
     */
    public static PdfField fromJson(String json) {
        JsonObject object = new JsonParser().parse(json).getAsJsonObject();
        PdfField field = new PdfField();
        field.fieldId = getInt(object, "fieldId", 0);
        // A missing itemType passes null and becomes UNKNOWN.
        field.itemType = FieldType.fromJsonName(getString(object, "itemType", null));
        field.title = getString(object, "title", "");
        field.value = getString(object, "value", "");
        field.page = getInt(object, "page", 0);
        // Position stays fractional, while page, id and size are rounded to whole numbers.
        field.x = (float) getDouble(object, "x", 0);
        field.y = (float) getDouble(object, "y", 0);
        field.width = getInt(object, "width", 0);
        field.height = getInt(object, "height", 0);
        field.isUserField = getBoolean(object, "isUserField");
        field.isChanged = getBoolean(object, "isChanged");
        return field;
    }

    public JsonElement toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("fieldId", fieldId);
        // A null type is written as the unknown name, so the output always names a type.
        object.addProperty("itemType", itemType != null ? itemType.getJsonName() : FieldType.UNKNOWN.getJsonName());
        object.addProperty("title", title);
        object.addProperty("value", value);
        object.addProperty("page", page);
        object.addProperty("x", x);
        object.addProperty("y", y);
        object.addProperty("width", width);
        object.addProperty("height", height);
        object.addProperty("isUserField", isUserField);
        object.addProperty("isChanged", isChanged);
        return object;
    }

    private static String getString(JsonObject object, String name, String fallback) {
        JsonElement element = object.get(name);
        return element != null && !element.isJsonNull() ? element.getAsString() : fallback;
    }

    private static int getInt(JsonObject object, String name, int fallback) {
        JsonElement element = object.get(name);
        // Reading the number as a double and rounding lets fractional input pass, e.g. 12.6
        // becomes 13; text that is not a number makes getAsDouble throw.
        return element != null && !element.isJsonNull() ? (int) Math.round(element.getAsDouble()) : fallback;
    }

    private static double getDouble(JsonObject object, String name, double fallback) {
        JsonElement element = object.get(name);
        return element != null && !element.isJsonNull() ? element.getAsDouble() : fallback;
    }

    private static boolean getBoolean(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // A missing or null property counts as false.
        return element != null && !element.isJsonNull() && element.getAsBoolean();
    }
}
