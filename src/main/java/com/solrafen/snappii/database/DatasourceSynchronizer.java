/*
 * Replays stored data queries that are not yet finished, sending them to the remote requestor in
 * the order they were loaded. The constructor reads the unfinished records once. startSync then
 * goes through them one by one. Before each query is sent, its primary-key filters are rewritten
 * with keys learned from earlier successful adds in the same run. Each successful record is marked
 * finished and saved, and listeners of every data source that was changed are notified. After a
 * successful add, the shadow copy is removed and the new record is selected by its real key.
 */
package com.solrafen.snappii.database;

import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.orm.PendingQueryHelper;
import com.solrafen.snappii.database.orm.PendingQueryRecord;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataQueryWithWhere;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatasourceSynchronizer {
    private static final String TAG = DatasourceSynchronizer.class.getSimpleName();

    private Context context;
    private Config config;

    /**
     * Loaded once in init and not refreshed afterwards. It is null when the read failed.
     */
    private List<PendingQueryRecord> pendingQueries;

    public DatasourceSynchronizer(Context context, Config config) {
        this.context = context;
        this.config = config;
        init();
    }

    /**
     * On SQLException the error is only logged and pendingQueries stays null, which getCount
     * reports as 0. The helper is closed whether or not the read succeeded.
     */
    private void init() {
        PendingQueryHelper helper = PendingQueryHelper.getHelper(context);
        try {
            pendingQueries = helper.getUnfinished();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            helper.close();
        }
    }

    public int getCount() {
        return pendingQueries != null ? pendingQueries.size() : 0;
    }

    /**
     * Returns true only if no query reported failure and no exception left the loop. A query
     * skipped for null values does not change the result.
     */
    public boolean startSync() {
        boolean executeResult = true;
        PendingQueryHelper helper = PendingQueryHelper.getHelper(context);
        try {
            // Maps shadow keys from local adds to the keys the server returned. The map exists
            // only for this call, so a query is rewritten only when the add it refers to succeeded
            // earlier in the same run.
            Map<String, String> primaryKeyMapping = new HashMap<String, String>();
            int sizePendingQueries = pendingQueries.size();
            Log.i(TAG, "Pending queries to execute: " + sizePendingQueries);
            if (sizePendingQueries > 0) {
                // A set, so each data source is notified once however many of its queries succeed.
                Set<Integer> affectedDataSources = new HashSet<Integer>();
                try {
                    for (PendingQueryRecord pendingQuery : pendingQueries) {
                        DataQueryBase query = pendingQuery.getQuery();
                        Log.i(TAG, "Execute pending query " + query.toString());
                        // Rewriting must come before performQuery. Otherwise an update or remove
                        // on a record added earlier in this loop would still carry the shadow key.
                        if(query instanceof DataQueryWithWhere) {
                            substitutePrimaryKeys((DataQueryWithWhere) query, primaryKeyMapping);
                        }
                        if(query instanceof AddDataQuery) {
                            AddDataQuery addQuery = (AddDataQuery) query;
                            // Such a record is skipped without being marked finished, so it stays
                            // in the store. executeResult is left unchanged.
                            if(addQuery.getValues() == null) {
                                Log.e(TAG, "AddDataQuery with null values");
                                continue;
                            }
                        }
                        DataSourceOperationResult result = NewSnappiiRequestor.getSharedInstance().performQuery(query);
                        if(result.isSuccess()) {
                            Log.i(TAG, "Query successfully executed.");
                            if(query instanceof AddDataQuery) {
                                // An add that succeeds with another result type is still marked
                                // finished, but no key mapping is stored for it.
                                if(result instanceof DataSourceAddResult) {
                                    Log.i(TAG, "Postprocess pended AddDataQuery.");
                                    DataSourceAddResult shadowResult = (DataSourceAddResult) pendingQuery.getShadowResult();
                                    String fakePrimaryKey = shadowResult.getSnappiiPrimaryKey();
                                    String realPrimaryKey = ((DataSourceAddResult)result).getSnappiiPrimaryKey();
                                    // Example: shadow key tmp1 and server key 57 store tmp1 -> 57.
                                    // A later query that filters snappii_primary_key on tmp1 in
                                    // this run is then sent with 57.
                                    primaryKeyMapping.put(fakePrimaryKey, realPrimaryKey);
                                    Log.i(TAG, "Removing from shadow datasource.");
                                    // Removing shadow record from database
                                    DataSourceManager.getInstance().remove(query.getDataSourceId(), fakePrimaryKey, DataSourceType.SHADOW);
                                    // Requesting newly created item
                                    SelectDataQuery selectDataQuery = createSelectQueryForPk(query.getDataSourceId(), realPrimaryKey);
                                    DataSourceManager.getInstance().selectSync(selectDataQuery);
                                }
                            }
                            affectedDataSources.add(query.getDataSourceId());
                            // Marking and saving right after success means getUnfinished no longer
                            // returns this record, even if a later query in the loop fails.
                            pendingQuery.setFinished(true);
                            helper.update(pendingQuery);
                        } else {
                            Log.e(TAG, "Query execution error.");
                            // The loop goes on with the next record, and this one stays
                            // unfinished.
                            executeResult = false;
                        }
                    }
                } catch (Exception ex) {
                    // Any exception ends the loop, and records not yet reached stay unfinished.
                    // Listeners are still notified for data sources already changed.
                    executeResult = false;
                }
                notifyDataSourceListeners(affectedDataSources);
            } else {
                Log.i(TAG, "No pending queries to synchronize.");
            }
        } finally {
            helper.close();
        }

        return executeResult;
    }

    private void notifyDataSourceListeners(Set<Integer> affectedDataSources) {
        for (Integer datasourceId : affectedDataSources) {
            DataSourceManager.getInstance().notifyListeners(datasourceId, DataSourceInvalidateListener.Reason.UNKNOWN, null);
        }
    }

    /**
     * Only where items on the snappii_primary_key field are changed. In those items, each query
     * variable whose value is a known shadow key is replaced through its map entry. This edits the
     * query object itself, so the rewritten value is part of the record passed to helper.update.
     */
    private void substitutePrimaryKeys(DataQueryWithWhere query, Map<String, String> primaryKeyMapping) {
        List<WhereItem> whereItems = query.getWhereItems();
        for(WhereItem whereItem : whereItems) {
            if(whereItem.getField().getId().equals("snappii_primary_key")) {
                Map<String, String> queryVars = whereItem.getQueryVars();
                Set<Map.Entry<String, String>> queryEntries = queryVars.entrySet();
                for(Map.Entry<String, String> queryVar : queryEntries) {
                    String oldValue = queryVar.getValue();
                    if(primaryKeyMapping.containsKey(oldValue)) {
                        queryVar.setValue(primaryKeyMapping.get(oldValue));
                    }
                }
            }
        }
    }

    /**
     * Builds a one-row select on the data source's primary key field, using a single EQUALS where
     * item with the given key, an AND comparator and page size 1.
     */
    private SelectDataQuery createSelectQueryForPk(int dataSourceId, String primaryKey) {
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        SelectDataQuery selectDataQuery = new SelectDataQuery();
        selectDataQuery.setDataSourceId(dataSourceId);
        selectDataQuery.setPageSize(1);
        DataField pkField = dataSource.getPrimaryKeyField();
        selectDataQuery.setWhereItems(Collections.singletonList(
                new WhereItem(pkField, AdvancedSearchCondition.EQUALS, primaryKey, "AND")));
        return selectDataQuery;
    }


}
