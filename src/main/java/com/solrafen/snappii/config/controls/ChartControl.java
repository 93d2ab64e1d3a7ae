package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.ChartAxis;
import com.solrafen.snappii.config.ChartAxisDataItem;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chart of data source rows: its type ("pie", "bar", "line", ...), its two axes and one data series
 * per "chartData" item. A framed chart can submit its image under its parameter name and field.
 */
public class ChartControl extends FormInput implements HasFieldId {

    private String chartType = "";
    private ChartAxis xAxis;
    private ChartAxis yAxis;
    private List<ChartAxisDataItem> chartData = new ArrayList<ChartAxisDataItem>();
    private boolean drawValues = false;
    /**
     * Slice colour by slice title; null when the config gives none, so colours come from the
     * palette.
     */
    private Map<String, Integer> pieColorsMap = null;
    /**
     * The parser never sets this; only setFieldId changes it from EMPTY.
     */
    private FieldId fieldId = FieldId.EMPTY;

    public ChartControl(SnappiiButton button, JsonObject json, Config config) {
        super(button);
        parseFromJson(json, config);
    }

    /**
     * The data items are parsed against the config's data sources, which must be parsed already.
     */
    private void parseFromJson(JsonObject json, Config config) {
        if (json.has("chartType")) {
            chartType = json.get("chartType").getAsString();
        }
        // Called even when the key is missing, in which case ChartAxis.parse receives null.
        xAxis = ChartAxis.parse(json.get("xAxis"));
        yAxis = ChartAxis.parse(json.get("yAxis"));
        JsonElement chartDataJson = json.get("chartData");
        // A missing or non-array "chartData" keeps the empty list.
        if (chartDataJson != null && chartDataJson.isJsonArray()) {
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonElement item : chartDataJson.getAsJsonArray()) {
                // Every element must be an object, because getAsJsonObject throws on anything
                // else.
                items.add(item.getAsJsonObject());
            }
            // All items are parsed in one batch against the config's data sources.
            chartData = ChartAxisDataItem.parseChartAxisData(items, config);
        }
        if (json.has("drawValues")) {
            drawValues = json.get("drawValues").getAsInt() == 1;
        }
        JsonElement pieColors = json.get("pieColors");
        if (pieColors != null && pieColors.isJsonArray()) {
            // Made only when the key holds an array, so an empty array gives an empty map, not
            // null.
            pieColorsMap = new HashMap<String, Integer>();
            JsonArray pieColorsArray = pieColors.getAsJsonArray();
            for (JsonElement pieColor : pieColorsArray) {
                JsonObject pieColorObj = pieColor.getAsJsonObject();
                // Each entry needs a "title" and a "color" object, and a repeated title keeps the
                // last colour.
                pieColorsMap.put(pieColorObj.get("title").getAsString(),
                        Config.jsonToColor(pieColorObj.getAsJsonObject("color")));
            }
        }
    }

    public String getChartType() {
        return chartType;
    }

    public ChartAxis getXAxis() {
        return xAxis;
    }

    public ChartAxis getYAxis() {
        return yAxis;
    }

    public List<ChartAxisDataItem> getChartData() {
        return chartData;
    }

    /**
     * True when every value is labelled on the chart; otherwise only the selected one is.
     */
    public boolean isDrawValues() {
        return drawValues;
    }

    public Map<String, Integer> getPieColorsMap() {
        return pieColorsMap;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }
}
