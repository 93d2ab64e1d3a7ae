package com.solrafen.snappii.database.query;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fields a chart series groups its records by. The config gives one entry or an array of
 * entries, each a field id ("<category>") or an object {"fieldId": "<category>"}. Fields the data
 * source does not have are left out.
 */
public class GroupByClause {

    private final List<DataField> fields = new ArrayList<>();

    public static GroupByClause parseGroupBy(JsonElement json, DataSource dataSource) {
        GroupByClause clause = new GroupByClause();
        // Null or JSON null gives an empty clause.
        if (json == null || json.isJsonNull()) {
            return clause;
        }
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                clause.add(element, dataSource);
            }
        } else {
            clause.add(json, dataSource);
        }
        return clause;
    }

    private void add(JsonElement element, DataSource dataSource) {
        String fieldId = null;
        // A number is taken as its text, e.g. 5 as the field id "5".
        if (element.isJsonPrimitive()) {
            fieldId = element.getAsString();
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("fieldId") && !object.get("fieldId").isJsonNull()) {
                fieldId = object.get("fieldId").getAsString();
            }
        }
        // Ids are looked up as given; with no data source every entry is dropped.
        DataField field = dataSource != null && fieldId != null ? dataSource.getFieldById(fieldId) : null;
        if (field != null) {
            // Config order is kept, and a field listed twice is added twice.
            fields.add(field);
        }
    }

    public List<DataField> getFields() {
        // Read-only view; callers cannot add fields.
        return Collections.unmodifiableList(fields);
    }
}
