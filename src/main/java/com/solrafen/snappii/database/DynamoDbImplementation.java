/*
 * Reads items from an Amazon DynamoDB table for a data source, behind the Implementation
 * interface. selectSync takes the table name from the data source's geotracking DynamoDB settings.
 * It turns the query's where items into a scan filter keyed by field id, with typifyValue making
 * numeric strings into Long or Double first. It then fetches all matching items through AwsWrapper
 * and wraps each attribute as a text SValue inside a DatasourceItem.
 */
package com.solrafen.snappii.database;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DynamoDbImplementation implements Implementation {
    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceAddResult add(AddDataQuery addQuery) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void add(int dataSourceId, final Map<String, String> values, final AsyncHandler<DataSourceAddResult> handler) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String primaryKey) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceRemoveResult removeAll(int childDataSourceId, String parentIdFieldId, String parentIdFieldValue) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /**
     * Total is the number of items returned by selectAllFromDynamo, and every one of them goes
     * into the result. From the query, only the data source id and the where items are read here.
     */
    @Override
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        DataSource dynamoDs = SnappiiApplication.getConfig().getDataSourceById(query.getDataSourceId());
        String tableName = dynamoDs.getGeotrackingDynamoDbSettings().getTableName();
        Map<String, Condition> filter = createFilterFromWhereItems(query.getWhereItems());
        List<Map<String, AttributeValue>> dynamoItems = AwsWrapper.getInstance().selectAllFromDynamo(tableName, filter);
        DataSourceSelectResult selectResult = new DataSourceSelectResult();
        selectResult.setTotal(dynamoItems.size());
        selectResult.setSuccess(true);
        for(Map<String, AttributeValue> itemAttributeMap : dynamoItems) {
            // Each attribute name is both the SValue's constructor argument and its map key. The
            // value is stored as text in the string form DynamoDbHelper gives.
            Map<String, SValue> valuesMap = new HashMap<String, SValue>(itemAttributeMap.size());
            for(Map.Entry<String, AttributeValue> itemAttribute : itemAttributeMap.entrySet()) {
                SValue value = new SValue(itemAttribute.getKey());
                value.setTextValue(DynamoDbHelper.stringFromAttribute(itemAttribute.getValue()));
                valuesMap.put(itemAttribute.getKey(), value);
            }
            DatasourceItem dsItem = new DatasourceItem();
            dsItem.setDataSourceId(query.getDataSourceId());
            dsItem.setValues(valuesMap);

            selectResult.getItems().add(dsItem);
        }
        return selectResult;
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queriesMap) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /**
     * Tries Long first so whole numbers stay integral, then Double, and otherwise returns the
     * string unchanged. For example, 42 gives Long 42; 4.5 fails as a long and gives Double 4.5;
     * abc fails both and stays a String. The resulting object is what attributeFromObject receives
     * when the filter is built.
     */
    private static Object typifyValue(String sourceValue) {
        Object returnValue = sourceValue;

        try {
            returnValue = Long.parseLong(sourceValue);
        } catch (NumberFormatException e) {
            try {
                returnValue = Double.parseDouble(sourceValue);
            } catch (NumberFormatException e1) {
                // The string stays as it was
            }
        }
        return returnValue;
    }

    /**
     * Each where item becomes one Condition keyed by its field id, so a later item on the same
     * field replaces an earlier one in the map. Only items joined by AND, or with no comparator,
     * are accepted, and only with the five conditions below. Anything else throws
     * IllegalArgumentException before any scan is made.
     */
    private Map<String, Condition> createFilterFromWhereItems(List<WhereItem> whereItems) {
        Map<String, Condition> scanFilter = new HashMap<String, Condition>();
        for(WhereItem whereItem : whereItems) {
            // A null comparator is accepted the same way as AND.
            if(whereItem.getComparator() != null && !"AND".equals(whereItem.getComparator())) {
                throw new IllegalArgumentException("Unsupported comparator. Support only AND for now");
            }
            Condition condition = new Condition();
            switch (whereItem.getCondition()) {
                case EQUALS:
                    condition = condition.withComparisonOperator(ComparisonOperator.EQ);
                    break;
                case LESS:
                    condition = condition.withComparisonOperator(ComparisonOperator.LT);
                    break;
                case LESS_OR_EQUAL:
                    condition = condition.withComparisonOperator(ComparisonOperator.LE);
                    break;
                case GREATER:
                    condition = condition.withComparisonOperator(ComparisonOperator.GT);
                    break;
                case GREATER_OR_EQUAL:
                    condition = condition.withComparisonOperator(ComparisonOperator.GE);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported where clause");
            }
            // Only the query variable named single is read, so each condition compares against
            // exactly one value.
            Object value = typifyValue(whereItem.getQueryVars().get("single"));
            condition = condition.withAttributeValueList(DynamoDbHelper.attributeFromObject(value));
            scanFilter.put(whereItem.getField().getId(), condition);
        }
        return scanFilter;
    }
}
