package com.solrafen.snappii.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.orm.PendingQueryHelper;
import com.solrafen.snappii.database.orm.PendingQueryRecord;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one way the app reaches its data sources. Each data source is served by one store:
 * <ul>
 * <li>local and favorites data sources, the reports data source (id -1) and server data sources
 * copied to the device ("copyDataAtLocal") by the device database (LOCAL);</li>
 * <li>DynamoDB data sources by DynamoDB (read only);</li>
 * <li>other server and web-service data sources by the server (GLOBAL). Their records read from
 * the server are kept on the device (SHADOW); without a connection a query that allows it runs
 * there instead, and a change is also queued for DatasourceSynchronizer to send later. Select
 * results are also kept in memory by query and answer the same query again while it allows
 * it.</li>
 * </ul>
 * Listeners registered for a data source hear of every change made through this class, on the
 * main thread. Asynchronous results reach their handlers on the main thread too.
 */
public class DataSourceManager {

    private static final String TAG = DataSourceManager.class.getSimpleName();

    /**
     * Data source of the shared reports downloaded to the device.
     */
    public static final int REPORTS_DATA_SOURCE_ID = -1;

    private static final int MEMORY_CACHE_SIZE_PER_DATA_SOURCE = 20;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static Handler mainHandler;
    private static DataSourceManager instance;

    private final ServerImplementation server = new ServerImplementation();
    private final LocalImplementation local = new LocalImplementation();
    private final ShadowImplementation shadow = new ShadowImplementation();
    private final DynamoDbImplementation dynamoDb = new DynamoDbImplementation();

    private final Map<Integer, Map<String, DataSourceSelectResult>> memoryCache = new HashMap<>();
    private final Map<Integer, Integer> totals = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Set<DataSourceInvalidateListener>> listeners = new ConcurrentHashMap<>();

    private DataSourceManager() {
    }

    public static synchronized DataSourceManager getInstance() {
        if (instance == null) {
            instance = new DataSourceManager();
        }
        return instance;
    }

    // ---- add

    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        AddDataQuery query = new AddDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setValues(values);
        return add(query);
    }

    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        DataSourceAddResult result = (DataSourceAddResult) execute(query, typeOf(query.getDataSourceId()));
        if (result.isSuccess()) {
            notifyListeners(query.getDataSourceId(), DataSourceInvalidateListener.Reason.RECORD_ADDED, keys(result.getSnappiiPrimaryKey()));
        }
        return result;
    }

    public void add(final int dataSourceId, final Map<String, String> values, AsyncHandler<DataSourceAddResult> handler) {
        runAsync(new Callable<DataSourceAddResult>() {
            @Override
            public DataSourceAddResult call() throws Exception {
                return add(dataSourceId, values);
            }
        }, handler);
    }

    // ---- update

    /**
     * Sets the given fields of the record with the key; system fields among them are ignored.
     */
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
        UpdateDataQuery query = new UpdateDataQuery();
        query.setDataSourceId(dataSourceId);
        Map<String, String> values = new HashMap<>(data);
        for (String systemField : DataField.getSystemFields()) {
            values.remove(systemField);
        }
        query.setValues(values);
        query.setWhereItems(Collections.singletonList(DataSourceUtils.whereKey(dataSourceId, primaryKey)));
        DataSourceUpdateResult result = (DataSourceUpdateResult) execute(query, typeOf(dataSourceId));
        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_UPDATED, keys(primaryKey));
        }
        return result;
    }

    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        DataSourceUpdateResult result = (DataSourceUpdateResult) execute(query, typeOf(query.getDataSourceId()));
        if (result.isSuccess()) {
            notifyListeners(query.getDataSourceId(), DataSourceInvalidateListener.Reason.RECORD_UPDATED, keys(result.getSnappiiPrimaryKey()));
        }
        return result;
    }

    // ---- remove

    public DataSourceRemoveResult remove(int dataSourceId, String primaryKey) throws IOException {
        return remove(dataSourceId, primaryKey, typeOf(dataSourceId));
    }

    /**
     * Removes the record with the key from the given store, e.g. a placeholder record from the
     * device's copy of a server data source (SHADOW).
     */
    public DataSourceRemoveResult remove(int dataSourceId, String primaryKey, DataSourceType type) throws IOException {
        RemoveDataQuery query = RemoveDataQuery.createForValues(dataSourceId, DataField.PRIMARY_KEY, Collections.singletonList(primaryKey));
        DataSourceRemoveResult result = (DataSourceRemoveResult) execute(query, type);
        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_DELETED, keys(primaryKey));
        }
        return result;
    }

    /**
     * Runs on the calling thread. A failure gives an unsuccessful result; the handler, when given,
     * also gets the outcome.
     */
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        try {
            DataSourceRemoveResult result = (DataSourceRemoveResult) execute(query, typeOf(query.getDataSourceId()));
            if (result.isSuccess()) {
                notifyListeners(query.getDataSourceId(), DataSourceInvalidateListener.Reason.RECORD_DELETED, null);
            }
            deliver(result, null, handler);
            return result;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "on remove", e);
            DataSourceRemoveResult result = new DataSourceRemoveResult();
            result.setSuccess(false);
            result.setErrorMessage(e.getMessage());
            deliver(null, e, handler);
            return result;
        }
    }

    /**
     * Removes the records whose field holds the value, such as the children of a parent record.
     */
    public DataSourceRemoveResult removeAll(int dataSourceId, String fieldId, String value) throws IOException {
        RemoveDataQuery query = RemoveDataQuery.createForValues(dataSourceId, fieldId, Collections.singletonList(value));
        DataSourceRemoveResult result = (DataSourceRemoveResult) execute(query, typeOf(dataSourceId));
        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_DELETED, null);
        }
        return result;
    }

    // ---- several queries

    /**
     * Runs several queries, keyed by the caller's names: in one request when all of them are for
     * the server's data sources and it can be reached, otherwise one by one on their own stores.
     * Listeners hear of the data sources changed.
     */
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queries) throws IOException {
        boolean allGlobal = Utils.isConnected();
        for (DataQueryBase query : queries.values()) {
            allGlobal &= typeOf(query.getDataSourceId()) == DataSourceType.GLOBAL;
        }
        DataSourcePackedRequestResult packed;
        if (allGlobal) {
            packed = server.packedRequest(queries);
        } else {
            packed = new DataSourcePackedRequestResult();
            packed.setSuccess(true);
            for (Map.Entry<String, DataQueryBase> entry : queries.entrySet()) {
                DataSourceOperationResult result = execute(entry.getValue(), typeOf(entry.getValue().getDataSourceId()));
                packed.getResults().put(entry.getKey(), result);
                packed.setSuccess(packed.isSuccess() && result.isSuccess());
            }
        }
        for (Map.Entry<String, DataQueryBase> entry : queries.entrySet()) {
            DataSourceOperationResult result = packed.getResults().get(entry.getKey());
            if (!(entry.getValue() instanceof SelectDataQuery) && result != null && result.isSuccess()) {
                notifyListeners(entry.getValue().getDataSourceId(), DataSourceInvalidateListener.Reason.UNKNOWN, null);
            }
        }
        return packed;
    }

    // ---- select

    public void select(final SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
        runAsync(new Callable<DataSourceSelectResult>() {
            @Override
            public DataSourceSelectResult call() throws Exception {
                return selectSync(query);
            }
        }, handler);
    }

    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        return select(query, typeOf(query.getDataSourceId()), true);
    }

    /**
     * Reads from the given store. GLOBAL reads the server itself, e.g. a copied data source, and
     * then never falls back to the device's copy.
     */
    public DataSourceSelectResult selectSync(SelectDataQuery query, DataSourceType type) throws IOException {
        return select(query, type, false);
    }

    private DataSourceSelectResult select(SelectDataQuery query, DataSourceType type, boolean offlineAllowed) throws IOException {
        SelectDataQuery effective = applyParentFilter(query);
        DataSourceSelectResult result;
        if (effective == null) {
            result = new DataSourceSelectResult();
            result.setSuccess(true);
        } else if (type == DataSourceType.GLOBAL) {
            result = selectGlobal(effective, offlineAllowed);
        } else {
            result = (DataSourceSelectResult) execute(effective, type);
        }
        if (result.isSuccess() && query.getAggregateFunction().isNone()) {
            totals.put(query.getDataSourceId(), result.getTotal());
        }
        return result;
    }

    /**
     * With offlineAllowed, a query that allows it runs on the device's copy when the server
     * cannot be reached.
     */
    private DataSourceSelectResult selectGlobal(SelectDataQuery query, boolean offlineAllowed) throws IOException {
        int dataSourceId = query.getDataSourceId();
        String key = query.toString();
        if (offlineAllowed && query.isAllowSelectFromCache()) {
            DataSourceSelectResult cached = getCached(dataSourceId, key);
            if (cached != null) {
                return new DataSourceSelectResult(cached);
            }
        }
        DataSourceSelectResult result;
        if (!Utils.isConnected()) {
            if (!offlineAllowed) {
                throw new IOException("No internet connection");
            }
            return selectOffline(query, null);
        }
        try {
            result = server.selectSync(query);
        } catch (IOException e) {
            if (!offlineAllowed) {
                throw e;
            }
            return selectOffline(query, e);
        }
        if (result.isSuccess()) {
            putCached(dataSourceId, key, new DataSourceSelectResult(result));
            if (query.getAggregateFunction().isNone()) {
                try {
                    shadow.store(dataSourceId, result.getItems());
                } catch (SQLException e) {
                    Log.w(TAG, "Cannot keep records on the device", e);
                }
            }
        }
        return result;
    }

    private DataSourceSelectResult selectOffline(SelectDataQuery query, IOException cause) throws IOException {
        if (!query.isCanBePerformedOnCachedData()) {
            throw cause != null ? cause : new IOException("No internet connection");
        }
        DataSourceSelectResult result = shadow.selectSync(query);
        result.setOnCachedData(true);
        return result;
    }

    /**
     * The number of records the last select of the data source found; for a device data source
     * never selected yet, the number of its records.
     */
    public int getDatasourceTotalCount(int dataSourceId) {
        Integer total = totals.get(dataSourceId);
        if (total == null && typeOf(dataSourceId) == DataSourceType.LOCAL) {
            try {
                SelectDataQuery query = new SelectDataQuery();
                query.setDataSourceId(dataSourceId);
                query.setPageSize(1);
                total = ((DataSourceSelectResult) execute(query, DataSourceType.LOCAL)).getTotal();
                totals.put(dataSourceId, total);
            } catch (IOException e) {
                Log.e(TAG, "on total count", e);
            }
        }
        return total != null ? total : 0;
    }

    // ---- stores

    /**
     * The store that serves the data source by default.
     */
    private DataSourceType typeOf(Integer dataSourceId) {
        if (dataSourceId == null) {
            return DataSourceType.GLOBAL;
        }
        if (dataSourceId == REPORTS_DATA_SOURCE_ID) {
            return DataSourceType.LOCAL;
        }
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config != null ? config.getDataSourceById(dataSourceId) : null;
        if (dataSource == null) {
            return DataSourceType.GLOBAL;
        }
        if (dataSource.getType() == DataSource.Type.DYNAMO_DB) {
            return DataSourceType.DYNAMO_DB;
        }
        if (!dataSource.isRemote()) {
            return DataSourceType.LOCAL;
        }
        return DataSourceType.GLOBAL;
    }

    private DataSourceOperationResult execute(DataQueryBase query, DataSourceType type) throws IOException {
        switch (type) {
            case LOCAL:
                return local.perform(query instanceof SelectDataQuery ? applyUserFilter((SelectDataQuery) query) : query);
            case SHADOW:
                DataSourceOperationResult result = shadow.perform(query);
                result.setOnCachedData(true);
                return result;
            case DYNAMO_DB:
                return performOn(dynamoDb, query);
            default:
                return query instanceof SelectDataQuery ? selectGlobal((SelectDataQuery) query, true) : changeGlobal(query);
        }
    }

    private static DataSourceOperationResult performOn(Implementation implementation, DataQueryBase query) throws IOException {
        if (query instanceof SelectDataQuery) {
            return implementation.selectSync((SelectDataQuery) query);
        } else if (query instanceof AddDataQuery) {
            return implementation.add((AddDataQuery) query);
        } else if (query instanceof UpdateDataQuery) {
            return implementation.update((UpdateDataQuery) query);
        }
        return implementation.remove((RemoveDataQuery) query, null);
    }

    /**
     * Sends a change to the server and mirrors it on the device's copy. Without the server, a
     * change that allows it is made on the copy and queued.
     */
    private DataSourceOperationResult changeGlobal(DataQueryBase query) throws IOException {
        IOException failure = null;
        if (Utils.isConnected()) {
            try {
                DataSourceOperationResult result = server.perform(query);
                if (result.isSuccess() && !(query instanceof AddDataQuery)) {
                    try {
                        shadow.perform(query);
                    } catch (IOException e) {
                        Log.w(TAG, "Cannot mirror the change on the device", e);
                    }
                }
                return result;
            } catch (IOException e) {
                failure = e;
            }
        }
        if (!query.isCanBePerformedOnCachedData()) {
            throw failure != null ? failure : new IOException("No internet connection");
        }
        DataSourceOperationResult result = shadow.perform(query);
        result.setOnCachedData(true);
        PendingQueryHelper helper = PendingQueryHelper.getHelper(SnappiiApplication.getContext());
        try {
            helper.add(new PendingQueryRecord(query, result));
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            helper.close();
        }
        return result;
    }

    /**
     * With a parent item, narrows a copy of the query to the records related to that item (the
     * nearest item up the parent chain that holds a record); without a relationship to it the
     * query is left as it is. Null when no record can be related, e.g. the parent has no linking
     * value.
     */
    private SelectDataQuery applyParentFilter(SelectDataQuery query) throws IOException {
        DatasourceItem parent = query.getParentDataSourceItem();
        while (parent != null && (parent.isEmpty() || parent.getDataSourceId() == null)) {
            parent = parent.getParentItem();
        }
        if (parent == null) {
            return query;
        }
        Relationship relationship = RelationshipUtils.getCommonRelationship(query.getDataSourceId(), parent.getDataSourceId());
        if (relationship == null || relationship.getParentDataSourceId() != parent.getDataSourceId()
                || relationship.getChildDataSourceId() != query.getDataSourceId()) {
            return query;
        }
        String parentValue = parent.getRawValues().get(relationship.getParentIdField());
        if (parentValue == null) {
            return null;
        }
        List<String> childValues = new ArrayList<>();
        if (relationship.getType() == Relationship.Type.MANY_TO_MANY) {
            SelectDataQuery junctionQuery = new SelectDataQuery();
            junctionQuery.setDataSourceId(relationship.getJunctionTableId());
            junctionQuery.setPageSize(Integer.MAX_VALUE);
            junctionQuery.setWhereItems(Collections.singletonList(new WhereItem(
                    new DataField("currentId", "currentId", "text"), AdvancedSearchCondition.EQUALS, parentValue, "AND")));
            for (DatasourceItem link : selectSync(junctionQuery).getItems()) {
                if (!link.isSnappiiIsDeleted() && link.getRawValues().get("relatedId") != null) {
                    childValues.add(link.getRawValues().get("relatedId"));
                }
            }
            if (childValues.isEmpty()) {
                return null;
            }
        } else {
            childValues.add(parentValue);
        }
        Config config = SnappiiApplication.getConfig();
        DataSource child = config != null ? config.getDataSourceById(query.getDataSourceId()) : null;
        DataField childField = child != null ? child.getFieldById(relationship.getChildIdField()) : null;
        if (childField == null) {
            childField = new DataField(relationship.getChildIdField(), relationship.getChildIdField(), "text");
        }
        List<WhereItem> where = new ArrayList<>();
        addBracketed(where, query.getWhereItems());
        where.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
        for (String value : childValues) {
            where.add(new WhereItem(childField, AdvancedSearchCondition.EQUALS, value, "OR"));
        }
        where.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
        SelectDataQuery filtered = new SelectDataQuery(query);
        filtered.setParentDataSourceItem(null);
        filtered.setWhereItems(where);
        return filtered;
    }

    /**
     * Narrows a copy of a favorites data source's query to the signed-in user's own rows (their
     * "snappii_userid", as SAddToFavoritesClick writes it); other queries are left as they are.
     */
    private static SelectDataQuery applyUserFilter(SelectDataQuery query) {
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config != null ? config.getDataSourceById(query.getDataSourceId()) : null;
        if (dataSource == null || dataSource.getType() != DataSource.Type.FAVORITES) {
            return query;
        }
        List<WhereItem> where = new ArrayList<>();
        where.add(new WhereItem(new DataField("snappii_userid", "snappii_userid", "text"), AdvancedSearchCondition.EQUALS,
                String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()), "AND"));
        addBracketed(where, query.getWhereItems());
        SelectDataQuery filtered = new SelectDataQuery(query);
        filtered.setWhereItems(where);
        return filtered;
    }

    /** Adds the where items in brackets, joined by AND; none adds nothing. */
    private static void addBracketed(List<WhereItem> where, List<WhereItem> items) {
        if (!items.isEmpty()) {
            where.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
            where.addAll(items);
            where.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
        }
    }

    // ---- memory cache

    private DataSourceSelectResult getCached(int dataSourceId, String key) {
        synchronized (memoryCache) {
            Map<String, DataSourceSelectResult> results = memoryCache.get(dataSourceId);
            return results != null ? results.get(key) : null;
        }
    }

    private void putCached(int dataSourceId, String key, DataSourceSelectResult result) {
        synchronized (memoryCache) {
            Map<String, DataSourceSelectResult> results = memoryCache.get(dataSourceId);
            if (results == null) {
                results = new LinkedHashMap<String, DataSourceSelectResult>(16, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<String, DataSourceSelectResult> eldest) {
                        return size() > MEMORY_CACHE_SIZE_PER_DATA_SOURCE;
                    }
                };
                memoryCache.put(dataSourceId, results);
            }
            results.put(key, result);
        }
    }

    /**
     * Forgets the results kept in memory and the known totals, e.g. after the user or location
     * changed.
     */
    public void clearCache() {
        clearMemoryCache();
        totals.clear();
    }

    /**
     * Forgets what is kept in memory for one data source.
     */
    public void clearCache(int dataSourceId) {
        synchronized (memoryCache) {
            memoryCache.remove(dataSourceId);
        }
        totals.remove(dataSourceId);
    }

    public void clearMemoryCache() {
        synchronized (memoryCache) {
            memoryCache.clear();
        }
    }

    // ---- listeners

    public void registerInvalidateListener(DataSourceInvalidateListener listener, Integer... dataSourceIds) {
        for (Integer dataSourceId : dataSourceIds) {
            if (dataSourceId == null) {
                continue;
            }
            Set<DataSourceInvalidateListener> set = listeners.get(dataSourceId);
            if (set == null) {
                set = new CopyOnWriteArraySet<>();
                Set<DataSourceInvalidateListener> existing = listeners.putIfAbsent(dataSourceId, set);
                if (existing != null) {
                    set = existing;
                }
            }
            set.add(listener);
        }
    }

    /**
     * Without data source ids the listener is removed from every data source.
     */
    public void unregisterInvalidateListener(DataSourceInvalidateListener listener, Integer... dataSourceIds) {
        if (dataSourceIds.length == 0) {
            for (Set<DataSourceInvalidateListener> set : listeners.values()) {
                set.remove(listener);
            }
            return;
        }
        for (Integer dataSourceId : dataSourceIds) {
            Set<DataSourceInvalidateListener> set = dataSourceId != null ? listeners.get(dataSourceId) : null;
            if (set != null) {
                set.remove(listener);
            }
        }
    }

    /**
     * Drops what is kept in memory for the data source and tells its listeners, on the main
     * thread, that its records changed.
     */
    public void notifyListeners(final int dataSourceId, final DataSourceInvalidateListener.Reason reason, final List<String> affectedRecordsPrimaryKeys) {
        clearCache(dataSourceId);
        final Set<DataSourceInvalidateListener> set = listeners.get(dataSourceId);
        if (set == null || set.isEmpty()) {
            return;
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (DataSourceInvalidateListener listener : set) {
                    listener.onDataSourceInvalidated(dataSourceId, reason, affectedRecordsPrimaryKeys);
                }
            }
        });
    }

    private static List<String> keys(String primaryKey) {
        return primaryKey != null ? Collections.singletonList(primaryKey) : null;
    }

    // ---- threads

    /**
     * Runs the task in the background and hands its outcome to the handler on the main thread.
     */
    static <T> void runAsync(final Callable<T> task, final AsyncHandler<T> handler) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    deliver(task.call(), null, handler);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    deliver(null, e, handler);
                }
            }
        });
    }

    /**
     * Hands a result, or the error when it is not null, to the handler on the main thread; does
     * nothing without a handler.
     */
    static <T> void deliver(final T result, final Exception error, final AsyncHandler<T> handler) {
        if (handler == null) {
            return;
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    handler.onError(error);
                } else {
                    handler.onSuccess(result);
                }
            }
        });
    }

    private static synchronized void postToMain(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
