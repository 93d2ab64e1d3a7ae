package com.solrafen.snappii.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Id of the data source field a control is bound to. The config sends it as "<field>" (the angle
 * brackets are dropped), or as an array of {"dataSourceId", "fieldId"} objects when the control is
 * bound to a different field in each data source.
 */
public class FieldId {

    /**
     * A shared instance meaning "no field". isDontUse is true for it because its id is blank.
     */
    public static final FieldId EMPTY = new FieldId("");

    public static final String DONT_USE = "_dontuse_";

    private final String id;

    /**
     * Field id per data source id; empty when one id serves every data source.
     */
    private final Map<Integer, String> idsByDataSource = new HashMap<Integer, String>();

    public FieldId(String id) {
        // Null becomes "", so getId() never returns null.
        this.id = id != null ? id : "";
    }

    /**
     * "<price>" gives "price"; every angle bracket in the text is removed.
     */
    public static FieldId fromString(String value) {
        if (value == null) {
            return EMPTY;
        }
        // Example: "<a>b<c>" gives "abc", because brackets are dropped wherever they appear.
        return new FieldId(value.replace("<", "").replace(">", ""));
    }

    /**
     * A missing or JSON null element gives EMPTY. For an array the first entry's field is also the
     * id returned by getId().
     */
    public static FieldId parseFromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return EMPTY;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            FieldId result = null;
            for (JsonElement item : array) {
                // Each entry must be an object with a string "fieldId" and an integer
                // "dataSourceId", or parsing throws.
                JsonObject mapping = item.getAsJsonObject();
                String fieldId = mapping.get("fieldId").getAsString().replace("<", "").replace(">", "");
                if (result == null) {
                    result = new FieldId(fieldId);
                }
                // A repeated dataSourceId keeps the field of the last entry.
                result.idsByDataSource.put(mapping.get("dataSourceId").getAsInt(), fieldId);
            }
            // An empty array binds no field.
            return result != null ? result : EMPTY;
        }
        // Any other primitive is read as text, so the number 5 gives "5".
        return fromString(element.getAsString());
    }

    public static FieldId parseFromJson(JsonObject json, String key) {
        return parseFromJson(json.get(key));
    }

    public String getId() {
        return id;
    }

    /**
     * The field bound in the given data source. A plain id serves every data source; with a
     * mapping, a data source that is not in it gives null.
     */
    public String getId(int dataSourceId) {
        if (idsByDataSource.isEmpty()) {
            return id;
        }
        // Null here means the field is unbound in that source. A plain FieldId gives its id
        // instead.
        return idsByDataSource.get(dataSourceId);
    }

    /**
     * True when no field is bound: the id is blank or the config's "_dontuse_" marker.
     */
    public boolean isDontUse() {
        return StringUtils.isBlank(id) || DONT_USE.equals(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
