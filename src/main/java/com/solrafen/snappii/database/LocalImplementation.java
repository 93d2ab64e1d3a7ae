/*
 * Reads and writes local data source records through the device database helper, opening one
 * helper per call and closing it in a finally block even when the call throws. Reads copy each
 * stored field map and add the primary key, owner id and last-update time as extra fields before
 * turning the map into an item. Writes and deletes turn the text keys back into integers first.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.database.orm.DataSourceRecord;
import com.solrafen.snappii.database.orm.LocalDataSourceHelper;
import com.solrafen.snappii.utils.DateTimeUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of local data sources (and of server data sources copied to the device), kept in
 * the device database through LocalDataSourceHelper. Keys are the numbers the database gives.
 */
class LocalImplementation extends DeviceImplementation {

    /**
     * Copying into a new map lets the system fields be added without touching the record's own
     * map, and keeps the stored field order. The last-update field is left out when the record has
     * none; otherwise it holds a UTC datetime text.
     */
    @Override
    protected List<DatasourceItem> loadItems(int dataSourceId) throws SQLException {
        LocalDataSourceHelper helper = LocalDataSourceHelper.getHelper(SnappiiApplication.getContext());
        try {
            List<DatasourceItem> items = new ArrayList<>();
            for (DataSourceRecord record : helper.select(dataSourceId)) {
                Map<String, String> raw = new LinkedHashMap<>(record.getDataMap());
                raw.put(DataField.PRIMARY_KEY, String.valueOf(record.getSnappiiPrimaryKey()));
                raw.put(DataField.USER_ID, String.valueOf(record.getSnappiiUserId()));
                if (record.getSnappiiLastUpdate() != null) {
                    raw.put(DataField.LAST_UPDATE, DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, record.getSnappiiLastUpdate()));
                }
                items.add(toItem(dataSourceId, raw));
            }
            return items;
        } finally {
            helper.close();
        }
    }

    /**
     * The key the database assigns is returned as decimal text, the same form loadItems stores
     * under the primary-key field, so toKey can read it back.
     */
    @Override
    protected String insert(int dataSourceId, Map<String, String> values) throws SQLException {
        LocalDataSourceHelper helper = LocalDataSourceHelper.getHelper(SnappiiApplication.getContext());
        try {
            return String.valueOf(helper.add(dataSourceId, currentUserId(), values));
        } finally {
            helper.close();
        }
    }

    /**
     * The record is located by the item's primary key, which must be the decimal text of a local
     * key.
     */
    @Override
    protected void write(int dataSourceId, DatasourceItem item, Map<String, String> values) throws SQLException {
        LocalDataSourceHelper helper = LocalDataSourceHelper.getHelper(SnappiiApplication.getContext());
        try {
            helper.update(dataSourceId, currentUserId(), toKey(item.getPrimaryKey()), values);
        } finally {
            helper.close();
        }
    }

    @Override
    protected void delete(int dataSourceId, List<String> primaryKeys) throws SQLException {
        // Every key is converted before the helper is opened, so one bad key fails the whole
        // delete and remove is never called.
        List<Integer> keys = new ArrayList<>();
        for (String primaryKey : primaryKeys) {
            keys.add(toKey(primaryKey));
        }
        LocalDataSourceHelper helper = LocalDataSourceHelper.getHelper(SnappiiApplication.getContext());
        try {
            helper.remove(dataSourceId, keys);
        } finally {
            helper.close();
        }
    }

    /**
     * "17" gives 17, while a key such as "abc" or "" becomes an SQLException for the caller.
     */
    private static int toKey(String primaryKey) throws SQLException {
        try {
            return Integer.parseInt(primaryKey);
        } catch (NumberFormatException e) {
            throw new SQLException("Not a local record key: " + primaryKey);
        }
    }
}
