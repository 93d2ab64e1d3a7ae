package com.solrafen.snappii.database.orm;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;

import java.util.Calendar;
import java.util.Date;

/**
 * A change made to a server data source while offline, waiting to be sent. The query is kept as
 * its JSON (DataQueryBase.toJson); the shadow result is what the device answered at the time, for
 * an add the placeholder key the record got in the device's copy.
 */
@DatabaseTable(tableName = "PendingQueries")
public class PendingQueryRecord {

    /**
     * Generated on insert; the helper replays queries in id order.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private Integer id;

    @DatabaseField(columnName = "query")
    private String query;

    /**
     * The placeholder key of an add; null for other queries.
     */
    @DatabaseField(columnName = "shadowPrimaryKey")
    private String shadowPrimaryKey;

    @DatabaseField(columnName = "createdAt")
    private Date createdAt;

    @DatabaseField(columnName = "lastUpdateAt")
    private Date lastUpdateAt;

    /**
     * False until set; finished records are left out of getUnfinished.
     */
    @DatabaseField(columnName = "finished")
    private boolean finished;

    public PendingQueryRecord() {
    }

    public PendingQueryRecord(DataQueryBase query, DataSourceOperationResult shadowResult) {
        this.query = query.toJson().toString();
        // Only add results carry a key; for any other result the placeholder key stays null.
        if (shadowResult instanceof DataSourceAddResult) {
            this.shadowPrimaryKey = ((DataSourceAddResult) shadowResult).getSnappiiPrimaryKey();
        }
        this.createdAt = Calendar.getInstance().getTime();
        // A new record has the same last update time as its creation time.
        this.lastUpdateAt = createdAt;
    }

    public Integer getId() {
        return id;
    }

    /**
     * A new query object on each call, rebuilt from the stored JSON.
     */
    public DataQueryBase getQuery() {
        JsonObject json = JsonParser.parseString(query).getAsJsonObject();
        return DataQueryBase.fromJson(json);
    }

    /**
     * For an add, a successful add result holding the placeholder key; otherwise a plain
     * successful result.
     */
    public DataSourceOperationResult getShadowResult() {
        DataSourceOperationResult result;
        // An add whose placeholder key was null comes back as a plain result.
        if (shadowPrimaryKey != null) {
            DataSourceAddResult addResult = new DataSourceAddResult();
            addResult.setSnappiiPrimaryKey(shadowPrimaryKey);
            result = addResult;
        } else {
            result = new DataSourceOperationResult();
        }
        // Always reported as a success on cached data, since the change was already made in the
        // device's copy.
        result.setSuccess(true);
        result.setOnCachedData(true);
        return result;
    }

    public void setLastUpdateAt(Date lastUpdateAt) {
        this.lastUpdateAt = lastUpdateAt;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
