/*
 * Serves a data source from the device's own store, for reads and changes made while offline and
 * for keeping records fetched from the server. Each method takes the shared ShadowDataSourceHelper
 * through getHelper and closes it in a finally block, so every use is balanced against the
 * helper's usage count even when the database call throws. insert creates a new row under a
 * placeholder key and stamps the user id and last update time. write rebuilds a record from its
 * stored values plus the changes. store saves server records in one batch.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.database.orm.ShadowDataSourceHelper;
import com.solrafen.snappii.database.orm.ShadowDataSourceRecord;
import com.solrafen.snappii.utils.DateTimeUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The device's copy of server data sources: records read from the server are kept here, and
 * while offline the data source is read and changed here instead. A record added offline gets a
 * placeholder key starting with "pending-" until the server gives it a real one.
 */
class ShadowImplementation extends DeviceImplementation {

    /**
     * insert appends a random UUID to this, giving each offline add its own key.
     */
    static final String PENDING_KEY_PREFIX = "pending-";

    @Override
    protected List<DatasourceItem> loadItems(int dataSourceId) throws SQLException {
        ShadowDataSourceHelper helper = ShadowDataSourceHelper.getHelper(SnappiiApplication.getContext());
        try {
            List<DatasourceItem> items = new ArrayList<>();
            for (ShadowDataSourceRecord record : helper.select(dataSourceId)) {
                Map<String, String> raw = record.getDataMap();
                // The key column overrides any primary key held in the stored fields, so an item
                // always carries the key its row is found and replaced by.
                raw.put(DataField.PRIMARY_KEY, record.getPrimaryKey());
                items.add(toItem(dataSourceId, raw));
            }
            return items;
        } finally {
            // Matches the getHelper call above; skipping it would keep the shared connection open
            // for good.
            helper.close();
        }
    }

    @Override
    protected String insert(int dataSourceId, Map<String, String> values) throws SQLException {
        String key = PENDING_KEY_PREFIX + UUID.randomUUID();
        // A copy, so the system fields added below never reach the caller's map.
        Map<String, String> raw = new LinkedHashMap<>(values);
        raw.put(DataField.PRIMARY_KEY, key);
        raw.put(DataField.USER_ID, String.valueOf(currentUserId()));
        // The device's current time, formatted as a UTC date-time.
        raw.put(DataField.LAST_UPDATE, DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime()));
        ShadowDataSourceHelper helper = ShadowDataSourceHelper.getHelper(SnappiiApplication.getContext());
        try {
            // No stored row has a brand-new placeholder key, so put creates a row here.
            helper.put(dataSourceId, key, raw);
        } finally {
            helper.close();
        }
        // The caller gets the placeholder key so it can refer to the new record before the server
        // assigns a real key.
        return key;
    }

    @Override
    protected void write(int dataSourceId, DatasourceItem item, Map<String, String> values) throws SQLException {
        // Starts from every stored field of the item, so fields absent from values keep their old
        // text.
        Map<String, String> raw = new LinkedHashMap<>(item.getRawValues());
        // Changed values overwrite same-named fields; for example {a:1, b:2} with the change {b:5}
        // becomes {a:1, b:5}.
        raw.putAll(values);
        raw.put(DataField.LAST_UPDATE, DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime()));
        ShadowDataSourceHelper helper = ShadowDataSourceHelper.getHelper(SnappiiApplication.getContext());
        try {
            // Replaces the row under the item's current key, which may still be a placeholder.
            helper.put(dataSourceId, item.getPrimaryKey(), raw);
        } finally {
            helper.close();
        }
    }

    @Override
    protected void delete(int dataSourceId, List<String> primaryKeys) throws SQLException {
        ShadowDataSourceHelper helper = ShadowDataSourceHelper.getHelper(SnappiiApplication.getContext());
        try {
            helper.remove(dataSourceId, primaryKeys);
        } finally {
            helper.close();
        }
    }

    /**
     * Keeps copies of records read from the server; records without a key are not kept.
     */
    void store(int dataSourceId, List<DatasourceItem> items) throws SQLException {
        Map<String, Map<String, String>> records = new LinkedHashMap<>();
        for (DatasourceItem item : items) {
            if (item.getPrimaryKey() != null) {
                // A key that appears twice keeps the values of its last item.
                records.put(item.getPrimaryKey(), new LinkedHashMap<>(item.getRawValues()));
            }
        }
        // Returns without opening the database when no item has a key.
        if (records.isEmpty()) {
            return;
        }
        ShadowDataSourceHelper helper = ShadowDataSourceHelper.getHelper(SnappiiApplication.getContext());
        try {
            helper.putAll(dataSourceId, records);
        } finally {
            helper.close();
        }
    }
}
