/*
 * Hands each add, select, update and remove query to the shared network requestor, which sends it
 * to the server and returns its result; the server runs the query on its data sources or web
 * services. Single queries all pass through send, and each method casts the result to its own
 * result type. packedRequest passes a whole map of queries in one call.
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
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.IOException;
import java.util.Map;

/**
 * Sends queries to the app's server, which runs them on its data sources and on web services.
 */
class ServerImplementation extends AbstractImplementation {

    /**
     * The cast relies on the requestor returning the result type that matches the query; any other
     * type throws ClassCastException here.
     */
    @Override
    public DataSourceAddResult add(AddDataQuery addQuery) throws IOException {
        return (DataSourceAddResult) send(addQuery);
    }

    @Override
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        return (DataSourceSelectResult) send(query);
    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery updateQuery) throws IOException {
        return (DataSourceUpdateResult) send(updateQuery);
    }

    /**
     * Removal is exposed only as the protected removeSync, unlike the public add, selectSync and
     * update.
     */
    @Override
    protected DataSourceRemoveResult removeSync(RemoveDataQuery query) throws IOException {
        return (DataSourceRemoveResult) send(query);
    }

    /**
     * One request for all the queries.
     */
    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queries) throws IOException {
        // The map is passed as it is, and the combined result comes back without a cast.
        return NewSnappiiRequestor.getSharedInstance().performPackedRequest(queries);
    }

    /**
     * A failed request comes back as an IOException.
     */
    private DataSourceOperationResult send(DataQueryBase query) throws IOException {
        return NewSnappiiRequestor.getSharedInstance().performQuery(query);
    }
}
