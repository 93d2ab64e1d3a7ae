/*
 * Collects the aggregate functions of a chart series from its JSON. parseAggregates accepts null,
 * one element or an array, and passes each element to add. add turns a string, a
 * function-and-field object or a formula object into a formula string and parses it with
 * AggregateFunction.fromString. Results that mean no aggregate are dropped.
 */
package com.solrafen.snappii.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The aggregations of a chart series. The config gives one entry or an array of entries, each a
 * formula string ("SUM(<price>)") or an object {"function": "SUM", "fieldId": "<price>"}.
 */
public class Aggregates {

    private final List<AggregateFunction> functions = new ArrayList<>();

    public static Aggregates parseAggregates(JsonElement json) {
        Aggregates result = new Aggregates();
        // Missing or JSON-null config gives an empty list, never null.
        if (json == null || json.isJsonNull()) {
            return result;
        }
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                result.add(element);
            }
        } else {
            result.add(json);
        }
        return result;
    }

    private void add(JsonElement element) {
        AggregateFunction function = null;
        if (element.isJsonPrimitive()) {
            function = AggregateFunction.fromString(element.getAsString());
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("function")) {
                // A missing or null fieldId becomes "*", so {"function":"COUNT"} parses as
                // "COUNT(*)" with no field.
                String field = object.has("fieldId") && !object.get("fieldId").isJsonNull()
                        ? object.get("fieldId").getAsString() : "*";
                // {"function":"SUM","fieldId":"<price>"} becomes "SUM(<price>)", which is SUM over
                // price.
                function = AggregateFunction.fromString(object.get("function").getAsString() + "(" + field + ")");
            } else if (object.has("formula")) {
                function = AggregateFunction.fromString(object.get("formula").getAsString());
            }
        }
        // Arrays, objects with neither key, and blank formulas give no function and are skipped.
        if (function != null && !function.isNone()) {
            functions.add(function);
        }
    }

    public List<AggregateFunction> getFunctions() {
        // A read-only view of the live list, not a copy.
        return Collections.unmodifiableList(functions);
    }
}
