package com.solrafen.snappii.database.query;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Outcome of a select: one page of records and the number of records the whole query matches.
 * The reply carries them as "items" (an array of objects of field id to value) and "total".
 */
public class DataSourceSelectResult extends DataSourceOperationResult {

    private List<DatasourceItem> items = new ArrayList<>();
    private int total;

    public DataSourceSelectResult() {
    }

    /**
     * A copy with its own item list holding the same items.
     */
    public DataSourceSelectResult(DataSourceSelectResult other) {
        super(other);
        this.items = new ArrayList<>(other.items);
        this.total = other.total;
    }

    /**
     * Items take their typed values from the fields of the given data source. Values that are not
     * strings (numbers, booleans) are kept as their text; nested objects as their JSON text.
     */
    public static DataSourceSelectResult parse(JsonObject json, int dataSourceId) {
        DataSourceSelectResult result = new DataSourceSelectResult();
        result.readCommon(json);
        Config config = SnappiiApplication.getConfig();
        // With no config or no such data source, null is passed to fillDataSourceItem for every
        // field.
        DataSource dataSource = config != null ? config.getDataSourceById(dataSourceId) : null;
        JsonElement items = json.get("items");
        if (items != null && items.isJsonArray()) {
            for (JsonElement element : items.getAsJsonArray()) {
                // Entries that are not objects are skipped, so there can be fewer items than the
                // array holds.
                if (!element.isJsonObject()) {
                    continue;
                }
                DatasourceItem item = new DatasourceItem();
                // Each item is tagged with the queried data source, not with one named in the
                // reply.
                item.setDataSourceId(dataSourceId);
                for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                    JsonElement value = field.getValue();
                    String text;
                    // Examples: null gives "", 12.5 gives "12.5", true gives "true", ["a","b"]
                    // gives the text ["a","b"].
                    if (value == null || value.isJsonNull()) {
                        text = "";
                    } else if (value.isJsonPrimitive()) {
                        text = value.getAsString();
                    } else {
                        text = value.toString();
                    }
                    DataSourceUtils.fillDataSourceItem(dataSource, item, field.getKey(), text);
                }
                result.items.add(item);
            }
        }
        JsonElement total = json.get("total");
        // Without "total" the number of parsed items is used, e.g. 3 items give 3, even if the
        // query matches more on later pages.
        result.total = total != null && !total.isJsonNull() ? total.getAsInt() : result.items.size();
        return result;
    }

    /**
     * The live list.
     */
    public List<DatasourceItem> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
