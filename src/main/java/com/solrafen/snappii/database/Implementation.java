/*
 * Declares the operations a data source backend provides: adding, removing, selecting and updating
 * items, and sending several queries in one request. Most methods block, return a result object
 * and declare IOException. The overloads that take an AsyncHandler hand their result to that
 * handler instead.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;

import java.io.IOException;
import java.util.Map;

/* package */ interface Implementation {
    DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException;

    DataSourceAddResult add(AddDataQuery addQuery) throws IOException;

    void add(int dataSourceId, final Map<String, String> values, final AsyncHandler<DataSourceAddResult> handler);

    DataSourceRemoveResult remove(int dataSourceId, String primaryKey) throws IOException;

    /**
     * Unlike the other handler overloads, this one also declares a return value and no
     * IOException.
     */
    DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler);

    DataSourceRemoveResult removeAll(int childDataSourceId, String parentIdFieldId, String parentIdFieldValue) throws IOException;

    void select(SelectDataQuery selectQuery, AsyncHandler<DataSourceSelectResult> handler);

    DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException;

    DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException;

    DataSourceUpdateResult update(UpdateDataQuery updateQuery) throws IOException;

    /**
     * Queries are passed in a map keyed by string, and the whole batch comes back as one packed
     * result.
     */
    DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queries) throws IOException;
}
