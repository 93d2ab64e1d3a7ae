/*
 * Describes a select and round-trips it through JSON. toJson adds paging, the checked sort options
 * and the aggregate formula to the where items and request params of DataQueryWithWhere; readJson
 * restores them. parseResult passes the reply to DataSourceSelectResult with this query's data
 * source id. The parent item and allowSelectFromCache live only in memory: the copy constructor
 * carries them, but the JSON does not, so a query rebuilt by fromJson has no parent item and
 * allows the memory cache.
 */
package com.solrafen.snappii.database.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.AggregateFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads one page of records. "start" is a page index (0 is the first page), not a record
 * offset. With an aggregate function the result is one item whose "result" field holds the
 * aggregate. With a parent item set, only the records related to that item are read (see
 * DataSourceManager). In the JSON, besides "where" and "requestParams": "start", "pageSize",
 * "sort" ([{"fieldId": "price", "sortType": "DESC"}], checked options only, in order) and
 * "aggregateFunction" (the formula, "" for none).
 */
public class SelectDataQuery extends DataQueryWithWhere {

    static final String TYPE = "select";

    public static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * Page index, so a page begins at record start * pageSize: start 2 with pageSize 20 is the
     * third page, records 40 to 59.
     */
    private int start = 0;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private List<SortOption> sortOptions = new ArrayList<>();
    private AggregateFunction aggregateFunction = AggregateFunction.none();
    private DatasourceItem parentDataSourceItem;
    private boolean allowSelectFromCache = true;

    public SelectDataQuery() {
    }

    /**
     * The copy has its own sort list, but it shares the sort option objects, the aggregate
     * function and the parent item with the original.
     */
    public SelectDataQuery(SelectDataQuery other) {
        super(other);
        this.start = other.start;
        this.pageSize = other.pageSize;
        this.sortOptions = new ArrayList<>(other.sortOptions);
        this.aggregateFunction = other.aggregateFunction;
        this.parentDataSourceItem = other.parentDataSourceItem;
        this.allowSelectFromCache = other.allowSelectFromCache;
    }

    @Override
    public String getCommand() {
        return "selectDataSourceItems";
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    /**
     * Stores a copy; null clears the sorting.
     */
    public void setSortOptions(List<SortOption> sortOptions) {
        this.sortOptions = sortOptions != null ? new ArrayList<>(sortOptions) : new ArrayList<SortOption>();
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        // Null falls back to none(), so toJson can always read a formula.
        this.aggregateFunction = aggregateFunction != null ? aggregateFunction : AggregateFunction.none();
    }

    public DatasourceItem getParentDataSourceItem() {
        return parentDataSourceItem;
    }

    public void setParentDataSourceItem(DatasourceItem parentDataSourceItem) {
        this.parentDataSourceItem = parentDataSourceItem;
    }

    /**
     * Whether a result kept in memory from the same query may answer it. True unless set
     * otherwise.
     */
    public boolean isAllowSelectFromCache() {
        return allowSelectFromCache;
    }

    public void setAllowSelectFromCache(boolean allowSelectFromCache) {
        this.allowSelectFromCache = allowSelectFromCache;
    }

    @Override
    protected DataSourceOperationResult parseResult(JsonObject response) {
        return DataSourceSelectResult.parse(response, getDataSourceId());
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("start", start);
        json.addProperty("pageSize", pageSize);
        JsonArray sort = new JsonArray();
        for (SortOption option : sortOptions) {
            // Null and unchecked options are left out, so the JSON keeps only the active sorts in
            // their order; readJson marks every restored option as checked.
            if (option != null && option.isChecked()) {
                JsonObject optionJson = new JsonObject();
                optionJson.addProperty("fieldId", option.getFieldId());
                optionJson.addProperty("sortType", option.getSortType());
                sort.add(optionJson);
            }
        }
        json.add("sort", sort);
        json.addProperty("aggregateFunction", aggregateFunction.getFormula());
        return json;
    }

    @Override
    protected void readJson(JsonObject json) {
        super.readJson(json);
        // Missing keys keep the defaults: start 0 and pageSize DEFAULT_PAGE_SIZE.
        if (json.has("start")) {
            start = json.get("start").getAsInt();
        }
        if (json.has("pageSize")) {
            pageSize = json.get("pageSize").getAsInt();
        }
        sortOptions = new ArrayList<>();
        JsonElement sort = json.get("sort");
        if (sort != null && sort.isJsonArray()) {
            for (JsonElement element : sort.getAsJsonArray()) {
                SortOption option = new SortOption();
                // Each sort entry needs both fieldId and sortType; a missing one makes the call
                // throw.
                option.setFieldId(element.getAsJsonObject().get("fieldId").getAsString());
                option.setSortType(element.getAsJsonObject().get("sortType").getAsString());
                option.setChecked(true);
                sortOptions.add(option);
            }
        }
        if (json.has("aggregateFunction")) {
            // A missing key keeps none(); otherwise the stored formula is turned back into a
            // function.
            aggregateFunction = AggregateFunction.fromString(json.get("aggregateFunction").getAsString());
        }
    }
}
