/*
 * Describes one data series of a chart, read from a JSON object: the data source and fields that
 * feed the X and Y axes, its title, color, marker and line style, and optional grouping,
 * aggregation and server search settings. parseChartAxisData creates one item per JSON object and
 * fills each with parseChartAxisDataItem. For the grouping and search parts, that method finds the
 * data source in the Config by id.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.query.GroupByClause;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.ChartUtils;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.List;

public class ChartAxisDataItem {

    private static final String TAG = ChartAxisDataItem.class.getSimpleName();
    /**
     * Stays 0 when the JSON has no "dataSourceId", and that 0 is then used for data source
     * lookups.
     */
    private int dataSourceId;
    private String fieldIdX, fieldIdY;
    private String dataTitle = "";
    private int lineColor;
    private ChartUtils.ChartMarkerType markerType = ChartUtils.ChartMarkerType.NONE;
    private ChartUtils.ChartLineType lineType = ChartUtils.ChartLineType.NONE;
    /**
     * Starts as an empty set of conditions, so getServerSearchOptions returns an object even when
     * the JSON has no search options.
     */
    private ParsingUtils.ServerSearchConditions serverSearchOptions = new ParsingUtils.ServerSearchConditions();

    private GroupByClause groupByClause;
    private Aggregates aggregates;

    public ChartAxisDataItem() {
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public String getFieldIdX() {
        return fieldIdX;
    }

    public String getFieldIdY() {
        return fieldIdY;
    }

    public String getDataTitle() {
        return dataTitle;
    }

    public ChartUtils.ChartMarkerType getMarkerType() {
        return markerType;
    }

    public ChartUtils.ChartLineType getLineType() {
        return lineType;
    }

    public int getLineColor() {
        return lineColor;
    }

    public ParsingUtils.ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    /**
     * A null list gives an empty result rather than null, and the input order is kept.
     */
    public static List<ChartAxisDataItem> parseChartAxisData(List<JsonObject> listJsonAxisData, Config config) {
        List<ChartAxisDataItem> listAxisData = new ArrayList<>();
        if (listJsonAxisData != null) {
            for (JsonObject axisDataItem : listJsonAxisData) {
                listAxisData.add(new ChartAxisDataItem().parseChartAxisDataItem(axisDataItem.getAsJsonObject(), config));
            }
        }
        return listAxisData;
    }

    /**
     * Absent keys leave the defaults in place, and a value that is not a JSON object leaves the
     * whole item at its defaults.
     */
    private ChartAxisDataItem parseChartAxisDataItem(JsonElement rawJson, Config config) {
        if (rawJson != null && !rawJson.isJsonNull() && rawJson.isJsonObject()) {
            JsonObject jsonObject = rawJson.getAsJsonObject();
            JsonElement datasourceId = jsonObject.get("dataSourceId");
            // Read first because the group-by and search parsing below look up the data source by
            // this id.
            if (datasourceId != null) this.dataSourceId = datasourceId.getAsInt();
            JsonElement fieldIdX = jsonObject.get("fieldIdX");
            if (fieldIdX != null)
                this.fieldIdX = fieldIdX.getAsString().replace("<", "").replace(">", "");
            JsonElement fieldIdY = jsonObject.get("fieldIdY");
            if (fieldIdY != null)
                this.fieldIdY = fieldIdY.getAsString().replace("<", "").replace(">", "");
            JsonElement dataTitle = jsonObject.get("dataTitle");
            if (dataTitle != null) this.dataTitle = dataTitle.getAsString();

            JsonElement jsonMarkerType = jsonObject.get("markerType");
            if (jsonMarkerType != null) {
                String markerType = jsonMarkerType.getAsString();
                this.markerType = ChartUtils.ChartMarkerType.fromString(markerType);
            }
            JsonElement jsonLineType = jsonObject.get("lineType");
            if (jsonLineType != null) {
                String lineType = jsonLineType.getAsString();
                this.lineType = ChartUtils.ChartLineType.fromString(lineType);
            }
            JsonElement jsonAppColor = jsonObject.get("lineColor");
            if (jsonAppColor != null) {
                // Without "lineColor" the color stays 0.
                lineColor = Config.jsonToColor(jsonAppColor.getAsJsonObject());
            }
            JsonElement jsonGroupBy = jsonObject.get("groupBySettings");
            if (jsonGroupBy != null) {
                parseGroupBySettings(jsonGroupBy, config);
            }
            JsonElement chartSearchOptions = jsonObject.get("chartSearchOptions");
            if (chartSearchOptions != null) {
                DataSource dataSource = config.getDataSourceById(getDataSourceId());
                JsonObject json = chartSearchOptions.getAsJsonObject();
                // The request params are always stored on the current conditions object. When
                // "isEnabled" is true, that object is then replaced by the one
                // parseServerConditions builds from the same JSON.
                this.serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(json, dataSource);
                if (json.get("isEnabled") != null && json.get("isEnabled").getAsBoolean()) {
                    this.serverSearchOptions = ParsingUtils.parseServerConditions(chartSearchOptions, dataSource);
                }

            }
        }

        return this;
    }

    /**
     * Fills groupByClause and aggregates only for the keys that are present; otherwise each stays
     * null, so their getters can return null.
     */
    private void parseGroupBySettings(JsonElement jsonElement, Config config) {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        if (jsonObject.isJsonObject()) {
            JsonElement groupByOptions = jsonObject.get("groupBy");
            if (groupByOptions != null) {
                DataSource dataSource = config.getDataSourceById(getDataSourceId());
                groupByClause = GroupByClause.parseGroupBy(groupByOptions, dataSource);
            }
            JsonElement aggregationOptions = jsonObject.get("aggregations");
            if (aggregationOptions != null) {
                aggregates = Aggregates.parseAggregates(aggregationOptions);
            }
        }
    }

    public Aggregates getAggregates() {
        return aggregates;
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }
}
