package com.solrafen.snappii.database;

import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * One record of a data source: its raw field texts, the same fields as values typed by the data
 * source's field types (see DataSourceUtils.fillDataSourceItem), and the record it was opened from
 * (the parent), if any. The system fields (DataField.getSystemFields()) are raw values like the
 * others. Two items are equal when they are of the same data source and have the same primary
 * key; items without a key are equal when their raw values are.
 */
public class DatasourceItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * SimpleDateFormat.parse may stop before the end of the text, so "yyyy-MM-dd" would also
     * accept a full date-time and drop the time. The longer patterns must stay first.
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private Integer dataSourceId;
    /**
     * The raw texts keep the order in which fields were added.
     */
    private Map<String, String> rawValues = new LinkedHashMap<>();
    private Map<String, SValue> values = new HashMap<>();
    private DatasourceItem parentItem;

    public DatasourceItem() {
    }

    public static DatasourceItem createEmpty() {
        return new DatasourceItem();
    }

    /**
     * An empty item of the given data source (null for none) under the given parent.
     */
    public static DatasourceItem createEmptyChild(DatasourceItem parent, Integer dataSourceId) {
        DatasourceItem item = new DatasourceItem();
        item.setParentItem(parent);
        item.dataSourceId = dataSourceId;
        return item;
    }

    /**
     * True for an item that holds a record's data.
     */
    public static boolean isItemValid(DatasourceItem item) {
        return item != null && !item.isEmpty();
    }

    /**
     * An empty item whose parent is this one, for a form opened from this record.
     */
    public DatasourceItem createParentWrapper() {
        return createEmptyChild(this, null);
    }

    /**
     * A copy with its own maps and cloned values; the parent is shared.
     */
    public DatasourceItem copy() {
        DatasourceItem copy = new DatasourceItem();
        copy.dataSourceId = dataSourceId;
        copy.rawValues = new LinkedHashMap<>(rawValues);
        for (Map.Entry<String, SValue> entry : values.entrySet()) {
            SValue value = entry.getValue();
            // Null values stay null. Each clone keeps its own control id.
            copy.values.put(entry.getKey(), value != null ? value.clone(value.getControlId()) : null);
        }
        // Only the reference is shared, so changes to the parent show in both items.
        copy.parentItem = parentItem;
        return copy;
    }

    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * The live map of field texts by field id.
     */
    public Map<String, String> getRawValues() {
        return rawValues;
    }

    /**
     * The live map of typed values by field id.
     */
    public Map<String, SValue> getValues() {
        return values;
    }

    /**
     * Replaces the typed values; the raw texts are taken from them.
     */
    public void setValues(Map<String, SValue> values) {
        // The given map becomes the live map, and null gives an empty one. Raw texts not present
        // in it are dropped, and a null value gives "".
        this.values = values != null ? values : new HashMap<String, SValue>();
        rawValues.clear();
        for (Map.Entry<String, SValue> entry : this.values.entrySet()) {
            rawValues.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : "");
        }
    }

    public DatasourceItem getParentItem() {
        return parentItem;
    }

    public void setParentItem(DatasourceItem parentItem) {
        // An item cannot be its own parent; passing itself clears the parent.
        this.parentItem = parentItem != this ? parentItem : null;
    }

    /**
     * True when the item holds no field at all.
     */
    public boolean isEmpty() {
        // An item that holds fields with "" text is not empty.
        return rawValues.isEmpty() && values.isEmpty();
    }

    /**
     * The record's key as the data source gave it, or null.
     */
    public String getPrimaryKey() {
        return rawValues.get(DataField.PRIMARY_KEY);
    }

    public String getSnappiiUserId() {
        return rawValues.get(DataField.USER_ID);
    }

    /**
     * The record's last change; the epoch when unknown. The text may be milliseconds or an ISO
     * date and time.
     */
    public Date getSnappiiLastUpdate() {
        Date date = parseDate(rawValues.get(DataField.LAST_UPDATE));
        return date != null ? date : new Date(0);
    }

    public boolean isSnappiiIsDeleted() {
        String deleted = rawValues.get(DataField.IS_DELETED);
        // "1" or "true" in any case counts as deleted. A missing field or any other text does not.
        return "1".equals(deleted) || "true".equalsIgnoreCase(deleted);
    }

    static Date parseDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String trimmed = text.trim();
        // All digits are read as epoch milliseconds: "0" gives the epoch.
        if (trimmed.matches("\\d+")) {
            return new Date(Long.parseLong(trimmed));
        }
        // "Z" stands for UTC; the patterns read numeric zones, and texts without a zone are UTC.
        if (trimmed.endsWith("Z")) {
            // For example, "T10:00:00Z" becomes "T10:00:00+0000", which the Z patterns read.
            trimmed = trimmed.substring(0, trimmed.length() - 1) + "+0000";
        }
        for (String pattern : DATE_FORMATS) {
            // A new formatter on each try, because SimpleDateFormat keeps state between calls and
            // must not be shared across threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // This zone applies only to patterns without Z; the others take the zone from the
            // text.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(trimmed);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DatasourceItem)) {
            return false;
        }
        DatasourceItem other = (DatasourceItem) o;
        if (!Objects.equals(dataSourceId, other.dataSourceId)) {
            return false;
        }
        String key = getPrimaryKey();
        // When either item has a key, the keys decide. An item with a key never equals one
        // without.
        if (key != null || other.getPrimaryKey() != null) {
            return Objects.equals(key, other.getPrimaryKey());
        }
        // Items without a key compare raw texts only; typed values and parents are ignored.
        return rawValues.equals(other.rawValues);
    }

    @Override
    public int hashCode() {
        String key = getPrimaryKey();
        // This must match equals: the key when there is one, otherwise the raw texts. The raw map
        // is live, so a keyless item must not be changed while it is in a hash set or map.
        return Objects.hash(dataSourceId, key != null ? key : rawValues);
    }

    @Override
    public String toString() {
        return "DatasourceItem{dataSourceId=" + dataSourceId + ", values=" + rawValues + "}";
    }
}
