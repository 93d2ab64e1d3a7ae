/*
 * Turns the id-based convenience calls into query objects and routes them to the whole-query
 * methods. The asynchronous add and select wrap the synchronous call in a Callable for
 * DataSourceManager.runAsync. The remove that takes a handler runs on the caller's thread and
 * reports through DataSourceManager.deliver instead. packedRequest and perform let a batch of
 * mixed queries run through one dispatch by query type.
 */
package com.solrafen.snappii.database;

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
import com.solrafen.snappii.interfaces.AsyncHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The parts of an Implementation that only build queries or run others in the background; a
 * store supplies add, select, update and remove for whole queries. Asynchronous results reach
 * their handlers on the main thread.
 */
abstract class AbstractImplementation implements Implementation {

    /**
     * Every removal path of this class ends here: by primary key, by parent field, with a handler,
     * and from perform.
     */
    protected abstract DataSourceRemoveResult removeSync(RemoveDataQuery query) throws IOException;

    /**
     * Wraps the id and values in an AddDataQuery and hands it to add(AddDataQuery); the caller's
     * map is passed as is, unlike in update.
     */
    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        AddDataQuery query = new AddDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setValues(values);
        return add(query);
    }

    /**
     * The Callable calls the synchronous add above when it runs, so the asynchronous form builds
     * the same query.
     */
    @Override
    public void add(final int dataSourceId, final Map<String, String> values, final AsyncHandler<DataSourceAddResult> handler) {
        DataSourceManager.runAsync(new Callable<DataSourceAddResult>() {
            @Override
            public DataSourceAddResult call() throws Exception {
                return add(dataSourceId, values);
            }
        }, handler);
    }

    /**
     * Matches on the primary-key system field, with the key given as a one-element value list.
     */
    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String primaryKey) throws IOException {
        return removeSync(RemoveDataQuery.createForValues(dataSourceId, DataField.PRIMARY_KEY, Collections.singletonList(primaryKey)));
    }

    /**
     * Runs on the calling thread; the handler, when given, also gets the outcome.
     */
    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        // Only IOException is caught: the caller then gets an unsuccessful result carrying the
        // exception's message, while the handler gets a null result and the exception itself.
        try {
            DataSourceRemoveResult result = removeSync(query);
            DataSourceManager.deliver(result, null, handler);
            return result;
        } catch (IOException e) {
            DataSourceRemoveResult result = new DataSourceRemoveResult();
            result.setSuccess(false);
            result.setErrorMessage(e.getMessage());
            DataSourceManager.deliver(null, e, handler);
            return result;
        }
    }

    /**
     * For example, removeAll(7, "order_id", "42") builds a removal on data source 7 for field
     * order_id with the single value "42".
     */
    @Override
    public DataSourceRemoveResult removeAll(int childDataSourceId, String parentIdFieldId, String parentIdFieldValue) throws IOException {
        return removeSync(RemoveDataQuery.createForValues(childDataSourceId, parentIdFieldId, Collections.singletonList(parentIdFieldValue)));
    }

    @Override
    public void select(final SelectDataQuery selectQuery, AsyncHandler<DataSourceSelectResult> handler) {
        DataSourceManager.runAsync(new Callable<DataSourceSelectResult>() {
            @Override
            public DataSourceSelectResult call() throws Exception {
                return selectSync(selectQuery);
            }
        }, handler);
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
        UpdateDataQuery query = new UpdateDataQuery();
        query.setDataSourceId(dataSourceId);
        // The query gets a copy of data, so later changes to the caller's map do not reach it.
        query.setValues(new HashMap<>(data));
        query.setWhereItems(Collections.singletonList(DataSourceUtils.whereKey(dataSourceId, primaryKey)));
        return update(query);
    }

    /**
     * Runs the queries one after the other; the packed result succeeds when all of them do.
     */
    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queries) throws IOException {
        // Every query runs even after one fails, and the flag is ANDed: outcomes true, false, true
        // give success false with three results stored; an empty map gives true with no results.
        // An IOException from perform stops the loop, and the partial results are not returned.
        DataSourcePackedRequestResult packed = new DataSourcePackedRequestResult();
        boolean success = true;
        for (Map.Entry<String, DataQueryBase> entry : queries.entrySet()) {
            DataSourceOperationResult result = perform(entry.getValue());
            packed.getResults().put(entry.getKey(), result);
            success &= result.isSuccess();
        }
        packed.setSuccess(success);
        return packed;
    }

    /**
     * Dispatches on the query's class; a select runs through selectSync on the current thread, and
     * a query of none of the four kinds throws IllegalArgumentException.
     */
    protected DataSourceOperationResult perform(DataQueryBase query) throws IOException {
        if (query instanceof SelectDataQuery) {
            return selectSync((SelectDataQuery) query);
        } else if (query instanceof AddDataQuery) {
            return add((AddDataQuery) query);
        } else if (query instanceof UpdateDataQuery) {
            return update((UpdateDataQuery) query);
        } else if (query instanceof RemoveDataQuery) {
            return removeSync((RemoveDataQuery) query);
        }
        throw new IllegalArgumentException("Unknown query " + query);
    }
}
