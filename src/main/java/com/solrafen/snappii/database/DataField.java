package com.solrafen.snappii.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A field of a data source, parsed from one entry of the data source's "fields" array:
 * {"id": "price", "name": "Price", "type": "numeric", "isHidden": 0, "isSortable": 1,
 * "isSearchable": 1, "enumValues": ["a", "b"]}. Ids may come as "<price>"; the brackets are
 * dropped. Besides the configured fields every record carries the system fields below.
 */
public class DataField implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String PRIMARY_KEY = "snappii_primary_key";
    public static final String USER_ID = "snappii_user_id";
    public static final String LAST_UPDATE = "snappii_last_update";
    public static final String IS_DELETED = "snappii_is_deleted";

    /**
     * isSystemField checks against this array. getSystemFields hands out copies, so the array
     * cannot be changed from outside.
     */
    private static final String[] SYSTEM_FIELDS = {PRIMARY_KEY, USER_ID, LAST_UPDATE, IS_DELETED};

    private String id;
    private String name;
    /**
     * These defaults match an entry that has none of the keys: text, shown, sortable, searchable
     * and without enum values.
     */
    private String fieldType = "text";
    private boolean hidden;
    private boolean sortable = true;
    private boolean searchable = true;
    private List<String> enumValues = new ArrayList<>();

    public DataField() {
    }

    public DataField(String id, String name, String fieldType) {
        this.id = id;
        this.name = name;
        this.fieldType = fieldType;
    }

    public static DataField parseFromJson(JsonObject json) {
        DataField field = new DataField();
        if (json.has("id")) {
            // Every "<" and ">" is removed, not only the outer ones: "<price>" gives "price".
            field.setId(json.get("id").getAsString().replace("<", "").replace(">", ""));
        }
        if (json.has("name")) {
            field.setName(json.get("name").getAsString());
        }
        if (json.has("type")) {
            field.setFieldType(json.get("type").getAsString());
        }
        field.setHidden(readFlag(json, "isHidden", false));
        field.setSortable(readFlag(json, "isSortable", true));
        field.setSearchable(readFlag(json, "isSearchable", true));
        // An enumValues key that is not an array is ignored, and the list stays empty.
        if (json.has("enumValues") && json.get("enumValues").isJsonArray()) {
            List<String> values = new ArrayList<>();
            for (JsonElement value : json.getAsJsonArray("enumValues")) {
                values.add(value.getAsString());
            }
            field.setEnumValues(values);
        }
        return field;
    }

    /**
     * Reads a flag given as true/false, 1/0 or "1"/"0"/"true"/"false"; absent or null keeps the
     * default.
     */
    static boolean readFlag(JsonObject json, String key, boolean defaultValue) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        // Any other value, such as "0", "false", "yes" or "2", reads as false, whatever the
        // default is.
        String value = element.getAsString().trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * Names of the fields that the data source itself keeps on every record.
     */
    public static String[] getSystemFields() {
        // A copy on every call, so callers cannot alter the set.
        return SYSTEM_FIELDS.clone();
    }

    public static boolean isSystemField(String fieldId) {
        for (String systemField : SYSTEM_FIELDS) {
            if (systemField.equals(fieldId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The field id; a field made with a name only is known by its name.
     */
    public String getId() {
        // Id and name fall back to each other, so both are null only when neither was set.
        return id != null ? id : name;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The display name; falls back to the id.
     */
    public String getName() {
        return name != null ? name : id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * One of "text", "numeric", "date", "datetime", "time", "boolean", "location", "image",
     * "video", "audio", "enum" and the like, as the config names it.
     */
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        // Null becomes the default "text".
        this.fieldType = fieldType != null ? fieldType : "text";
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public List<String> getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(List<String> enumValues) {
        // Null becomes an empty list, so getEnumValues never returns null.
        this.enumValues = enumValues != null ? enumValues : new ArrayList<String>();
    }

    @Override
    public String toString() {
        // Prints as the id, or as the name when no id is set.
        return getId();
    }
}
