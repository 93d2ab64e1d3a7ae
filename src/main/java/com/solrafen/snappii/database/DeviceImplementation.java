/*
 * Carries out add, select, update and remove for records kept on the device by joining four
 * abstract storage hooks with in-memory matching. Select, update and remove first load every
 * record of the data source through loadItems, then narrow that list with DeviceQueryEvaluator
 * before reading or changing the matches; add goes straight to insert. Writes hand the hooks only
 * non-system fields. In all four operations a SQLException from a hook surfaces as an IOException
 * that wraps it. toItem and currentUserId are shared helpers that subclasses can call.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A store of records on the device. Queries are run over all records of the data source with
 * DeviceQueryEvaluator; the subclass reads and writes the records.
 */
abstract class DeviceImplementation extends AbstractImplementation {

    /**
     * Returns every stored record of the data source; select, update and remove each call it once
     * and then filter the whole list in memory.
     */
    protected abstract List<DatasourceItem> loadItems(int dataSourceId) throws SQLException;

    /**
     * Stores a new record with the given user fields and returns its key.
     */
    protected abstract String insert(int dataSourceId, Map<String, String> values) throws SQLException;

    /**
     * Sets the given user fields on the stored record of the item, keeping its other fields.
     */
    protected abstract void write(int dataSourceId, DatasourceItem item, Map<String, String> values) throws SQLException;

    /**
     * Receives the keys that removeSync gathers from the matched items' getPrimaryKey; an item
     * without a key adds null to this list.
     */
    protected abstract void delete(int dataSourceId, List<String> primaryKeys) throws SQLException;

    @Override
    public DataSourceAddResult add(AddDataQuery addQuery) throws IOException {
        try {
            String key = insert(addQuery.getDataSourceId(), userFields(addQuery.getValues()));
            DataSourceAddResult result = new DataSourceAddResult();
            result.setSuccess(true);
            result.setSnappiiPrimaryKey(key);
            return result;
        } catch (SQLException e) {
            // The hook's failure is rethrown as the IOException the overridden methods declare,
            // with the SQLException kept as its cause.
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        try {
            // The whole query, not just its where items, goes to DeviceQueryEvaluator.select
            // together with every loaded record.
            return DeviceQueryEvaluator.select(loadItems(query.getDataSourceId()), query);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery updateQuery) throws IOException {
        try {
            int dataSourceId = updateQuery.getDataSourceId();
            // Only the items the where items match get written, each with the same user fields.
            List<DatasourceItem> matched = DeviceQueryEvaluator.filter(loadItems(dataSourceId), updateQuery.getWhereItems());
            Map<String, String> values = userFields(updateQuery.getValues());
            for (DatasourceItem item : matched) {
                write(dataSourceId, item, values);
            }
            DataSourceUpdateResult result = new DataSourceUpdateResult();
            result.setSuccess(true);
            result.setAffected(matched.size());
            // The key is reported only for a change of exactly one record; with zero or several
            // matches it stays unset.
            if (matched.size() == 1) {
                result.setSnappiiPrimaryKey(matched.get(0).getPrimaryKey());
            }
            return result;
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected DataSourceRemoveResult removeSync(RemoveDataQuery query) throws IOException {
        try {
            int dataSourceId = query.getDataSourceId();
            List<String> keys = new ArrayList<>();
            // All keys are gathered before a single call to delete; the affected count below is
            // the number of matched items, not what delete reports.
            for (DatasourceItem item : DeviceQueryEvaluator.filter(loadItems(dataSourceId), query.getWhereItems())) {
                keys.add(item.getPrimaryKey());
            }
            delete(dataSourceId, keys);
            DataSourceRemoveResult result = new DataSourceRemoveResult();
            result.setSuccess(true);
            result.setAffected(keys.size());
            return result;
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * The values without the system fields, which the store keeps itself.
     */
    private static Map<String, String> userFields(Map<String, String> values) {
        Map<String, String> result = new HashMap<>();
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (!DataField.isSystemField(entry.getKey())) {
                    // A null value is stored as an empty string, e.g. {name=null} becomes
                    // {name=""}; system fields are dropped even when the caller sets them.
                    result.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
                }
            }
        }
        return result;
    }

    /**
     * An item of the data source holding the raw fields, typed by the data source's fields.
     */
    protected static DatasourceItem toItem(int dataSourceId, Map<String, String> rawValues) {
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config != null ? config.getDataSourceById(dataSourceId) : null;
        DatasourceItem item = new DatasourceItem();
        item.setDataSourceId(dataSourceId);
        for (Map.Entry<String, String> entry : rawValues.entrySet()) {
            // Each field goes through fillDataSourceItem, so a field the data source lacks, or a
            // missing config, still yields a text value, and an empty location field gets only its
            // raw text.
            DataSourceUtils.fillDataSourceItem(dataSource, item, entry.getKey(), entry.getValue());
        }
        return item;
    }

    /**
     * The signed-in user's id, 0 for none.
     */
    protected static int currentUserId() {
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        // A user whose id is null counts as none, so 0 also covers that case.
        return userInfo != null && userInfo.getId() != null ? userInfo.getId() : 0;
    }
}
