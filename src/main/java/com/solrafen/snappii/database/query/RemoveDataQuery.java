package com.solrafen.snappii.database.query;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes every record the where items match.
 */
public class RemoveDataQuery extends DataQueryWithWhere {

    /**
     * fromJson matches the saved "type" against this constant.
     */
    static final String TYPE = "remove";

    public RemoveDataQuery() {
    }

    /**
     * Removes the records whose field holds any of the values: field = v1 OR field = v2 ... (no
     * brackets: every where item names its field, as DatasourceSynchronizer expects of a queued
     * query). With no values the query matches nothing.
     */
    public static RemoveDataQuery createForValues(int dataSourceId, String fieldId, List<String> values) {
        RemoveDataQuery query = new RemoveDataQuery();
        query.setDataSourceId(dataSourceId);
        // One field object is shared by every where item; only its id is set.
        DataField field = new DataField();
        field.setId(fieldId);
        List<WhereItem> whereItems = new ArrayList<>();
        // Null and empty both take this branch.
        if (values == null || values.isEmpty()) {
            // Every record has a non-empty key, so an empty key matches nothing.
            DataField keyField = new DataField();
            keyField.setId(DataField.PRIMARY_KEY);
            whereItems.add(new WhereItem(keyField, AdvancedSearchCondition.EQUALS, "", "OR"));
        } else {
            for (String value : values) {
                // A value listed twice gives two equal where items.
                whereItems.add(new WhereItem(field, AdvancedSearchCondition.EQUALS, value, "OR"));
            }
        }
        // setWhereItems copies the list.
        query.setWhereItems(whereItems);
        return query;
    }

    @Override
    public String getCommand() {
        return "removeDataSourceItems";
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    protected DataSourceOperationResult parseResult(JsonObject response) {
        return DataSourceRemoveResult.parse(response);
    }
}
