package com.solrafen.snappii.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.controls.DataType;

/**
 * One axis of a chart: its title and the type of the values on it ("text", "number", "date",
 * "time" or "datetime").
 */
public class ChartAxis {

    private String title = "";
    private DataType typeAxis = DataType.TEXT;

    /**
     * A missing object gives a text axis without a title.
     */
    public static ChartAxis parse(JsonElement json) {
        ChartAxis axis = new ChartAxis();
        if (json != null && json.isJsonObject()) {
            JsonObject axisObj = json.getAsJsonObject();
            if (axisObj.has("title")) {
                // When present, "title" must be a JSON primitive, or getAsString throws.
                axis.title = axisObj.get("title").getAsString();
            }
            if (axisObj.has("type")) {
                // DataType.resolveType maps the name. A missing key leaves TEXT.
                axis.typeAxis = DataType.resolveType(axisObj.get("type").getAsString());
            }
        }
        return axis;
    }

    public String getTitle() {
        return title;
    }

    public DataType getTypeAxis() {
        return typeAxis;
    }
}
