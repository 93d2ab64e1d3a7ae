package com.solrafen.snappii.database.orm;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The device's copy of one record of a server data source, kept so the data source can be read
 * and changed while offline. The record's fields, system fields included, are stored as one JSON
 * text; the primary key is the server's, or a placeholder for a record added offline.
 */
@DatabaseTable(tableName = "shadow")
public class ShadowDataSourceRecord {

    public static final String TAG = ShadowDataSourceRecord.class.getSimpleName();

    @DatabaseField(generatedId = true, columnName = "id")
    private Integer id;

    @DatabaseField(columnName = "dataSourceId")
    private Integer dataSourceId;

    @DatabaseField(columnName = "primaryKey")
    private String primaryKey;

    /**
     * All of the record's fields as one JSON object text, written by setDataMap.
     */
    @DatabaseField(columnName = "fields")
    private String fields;

    public ShadowDataSourceRecord() {
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setDataMap(Map<String, String> dataMap) {
        // Replaces every stored field; fields missing from the map are gone afterwards.
        fields = new JSONObject(dataMap).toString();
    }

    /**
     * A broken fields text is logged and gives the keys read before the error.
     */
    public Map<String, String> getDataMap() {
        // A HashMap, so the order of the fields is not kept.
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(fields);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // JSON null reads back as "", so null and empty values cannot be told apart.
                // Numbers and booleans come back as text.
                map.put(key, jsonObject.isNull(key) ? "" : jsonObject.getString(key));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return map;
    }
}
