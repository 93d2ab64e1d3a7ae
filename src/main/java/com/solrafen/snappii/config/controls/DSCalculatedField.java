/*
 * Describes a calculated field whose value comes from a data source. It reads an aggregate
 * formula, a data source id, a field id and server sort and search options from JSON. It serves
 * the server-filter interface by delegating to one shared ServerSearchConditions object. It turns
 * these settings into a SelectDataQuery and works out the type of the result. The search parse
 * must run after dataSourceId is read, because it looks up the data source through
 * getDataSourceId().
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DSCalculatedField extends CalculatedField implements ServerFilteredControl {
    private AggregateFunction aggregateFunction;
    private int dataSourceId;

    /**
     * Replaced during parsing by whatever ParsingUtils.parseServerSortConditions returns; only its
     * serverSortOptions list reaches the query.
     */
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();

    /**
     * Shared state for every filter method and for getSelectQuery; parseSearchOptions may swap it
     * for a new object.
     */
    private ParsingUtils.ServerSearchConditions serverSearchOptions = new ParsingUtils.ServerSearchConditions();

    public DSCalculatedField(SnappiiButton button, JsonObject data, Config config) {
        super(button, data, config);
        parseFromJson(data, config);
    }

    /**
     * Order matters: dataSourceId is set before the search options are parsed, since both search
     * steps look the data source up by that id.
     */
    private void parseFromJson(final JsonObject data, Config config) {
        // A missing "formula" key yields AggregateFunction.none(), so aggregateFunction is never
        // null after parsing and later calls on it need no null check.
        if (data.get("formula") != null) {
            aggregateFunction = AggregateFunction.fromString(data.get("formula").getAsString());
        } else {
            aggregateFunction = AggregateFunction.none();
        }

        // Without the key, dataSourceId keeps the int default 0, and that 0 is used for every
        // later data source lookup.
        if (data.get("dataSourceId") != null) {
            dataSourceId = data.get("dataSourceId").getAsInt();
        }

        if (data.get("fieldId") != null) {
            setFieldId(FieldId.parseFromJson(data, "fieldId"));
        }

        setTypeCalculatedField(DataType.DATASOURCE);

        final JsonElement listSortOptions = data.get("listSortOptions");
        // Runs even when the key is absent, so the initializer's instance is always replaced by
        // the parser's result.
        serverSortOptions = ParsingUtils.parseServerSortConditions(listSortOptions);

        final JsonElement listSearchOptionsJson = data.get("listSearchOptions");
        if (listSearchOptionsJson != null) {
            // This call may replace serverSearchOptions, so requestParams is assigned afterwards
            // to land on the current object. When "isEnabled" is false, that object is still the
            // default instance.
            parseSearchOptions(listSearchOptionsJson, config);

            serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(listSearchOptionsJson.getAsJsonObject(), config.getDataSourceById(getDataSourceId()));
        }
    }

    @Override
    public void setFilterValues(final HashMap<String, SValue> filterValues) {
        serverSearchOptions.searchFilterValues = filterValues;
    }

    @Override
    public HashMap<String, SValue> getFilterValues() {
        return serverSearchOptions.searchFilterValues;
    }

    @Override
    public List<String> getFilterVariables() {
        return serverSearchOptions.getVariables();
    }

    @Override
    public boolean isFilterReady() {
        return serverSearchOptions.isFilterReady();
    }

    @Override
    public void clearFilterValues() {
        if (serverSearchOptions.searchFilterValues != null) {
            serverSearchOptions.searchFilterValues.clear();
        }
    }

    /**
     * Returns without change unless "isEnabled" is present and true; otherwise the default search
     * conditions stay in place.
     */
    private void parseSearchOptions(final JsonElement listSearchOptions, Config config) {
        final JsonObject json = listSearchOptions.getAsJsonObject();
        if (json.get("isEnabled") == null || !json.get("isEnabled").getAsBoolean()) {
            return;
        }

        final DataSource dataSource = config.getDataSourceById(getDataSourceId());
        ParsingUtils.ServerSearchConditions conditions = ParsingUtils.parseServerConditions(listSearchOptions, dataSource);
        serverSearchOptions = conditions;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    /**
     * Builds a fresh query on each call from the aggregate, the data source id and the sort list.
     * The search filter writes its own conditions into the query last.
     */
    public SelectDataQuery getSelectQuery() {
        final SelectDataQuery query = new SelectDataQuery();
        query.setAggregateFunction(getAggregateFunction());
        query.setDataSourceId(getDataSourceId());
        query.setSortOptions(serverSortOptions.serverSortOptions);
        getServerFilter().assignToQuery(query);

        return query;
    }

    /**
     * Returns a raw type string. With no affected field it is "numeric" for any non-CUSTOM
     * function and "text" for CUSTOM. With a field such as "price", it is that field's type in the
     * data source. A missing data source or field gives "", which getFieldType maps to TEXT. The
     * lookup uses the global SnappiiApplication config, not the Config passed to the constructor.
     */
    public String getDsFieldType() {
        String fieldName = aggregateFunction.getAffectedField();
        String calculationFieldType;
        if (StringUtils.isEmpty(fieldName)) {
            if (aggregateFunction.getFunctionType() != DataSourceEnums.AggregateFunctionType.CUSTOM) {
                calculationFieldType = "numeric";
            } else {
                calculationFieldType = "text";
            }
        } else {
            DataSource ds = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());
            if (ds == null) {
                calculationFieldType = "";
            } else {
                DataField df = ds.getFieldById(fieldName);
                calculationFieldType = df != null ? df.getFieldType() : "";
            }
        }
        return calculationFieldType;
    }

    @Override
    public DataType getFieldType() {
        DataType fieldType;
        // COUNT yields a number no matter which field it counts, so the data source lookup is
        // skipped.
        if (aggregateFunction.getFunctionType() == DataSourceEnums.AggregateFunctionType.COUNT) {
            fieldType = DataType.NUMBER;
        } else {
            // For example, a CUSTOM function with no affected field gives "text", and so TEXT. Any
            // string not matched below, including "", also falls to TEXT.
            String typeText = getDsFieldType();

            if (typeText.equals("datetime")) {
                fieldType = DataType.DATETIME;
            } else if (typeText.equals("date")) {
                fieldType = DataType.DATE;
            } else if (typeText.equals("time")) {
                fieldType = DataType.TIME;
            } else if (typeText.equals("numeric")) {
                fieldType = DataType.NUMBER;
            } else if (typeText.equals("boolean")) {
                fieldType = DataType.BOOLEAN;
            } else {
                fieldType = DataType.TEXT;
            }
        }
        return fieldType;
    }

    public ParsingUtils.ServerSearchConditions getServerFilter() {
        return serverSearchOptions;
    }
}
