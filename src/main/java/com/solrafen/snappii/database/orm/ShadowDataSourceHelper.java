/*
 * Stores device copies of data source records in the ShadowDataSource database, one row per data
 * source id and primary key. A single static instance is handed out by getHelper, which counts
 * each use, and close only releases the connection and clears the instance when the count returns
 * to zero. put replaces a row found by data source id and key, or creates one. putAll runs many
 * puts as one batch, and remove deletes the rows whose keys are listed.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared open helper for the device's copies of server data sources; getHelper and close
 * count users so the connection stays open until the last close.
 */
public class ShadowDataSourceHelper extends RecordTableHelper<ShadowDataSourceRecord> {

    /**
     * The one open instance; cleared on the last close so the next getHelper opens a fresh one.
     */
    private static ShadowDataSourceHelper helper;
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    public ShadowDataSourceHelper(Context context) {
        super(context, "ShadowDataSource", ShadowDataSourceRecord.class);
    }

    public static synchronized ShadowDataSourceHelper getHelper(Context context) {
        if (helper == null) {
            // Built on the application context so the shared helper keeps no shorter-lived
            // context.
            helper = new ShadowDataSourceHelper(context.getApplicationContext());
        }
        // Every getHelper call must be matched by one close.
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {
        synchronized (ShadowDataSourceHelper.class) {
            // Closes only when this is the last outstanding user.
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }

    public List<ShadowDataSourceRecord> select(int dataSourceId) throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> builder = getRecordDao().queryBuilder();
        builder.where().eq("dataSourceId", dataSourceId);
        // Ordered by row id, so records come back in the order first stored; a replaced record
        // keeps its row and its place.
        builder.orderBy("id", true);
        return getRecordDao().query(builder.prepare());
    }

    /**
     * Stores the record under its key, replacing a stored record with the same key.
     */
    public void put(int dataSourceId, String primaryKey, Map<String, String> data) throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> builder = getRecordDao().queryBuilder();
        // The key is bound as a query parameter rather than written into the SQL text.
        builder.where().eq("dataSourceId", dataSourceId).and().eq("primaryKey", new SelectArg(primaryKey));
        List<ShadowDataSourceRecord> existing = getRecordDao().query(builder.prepare());
        // Reusing the found row keeps its id; if several rows match, only the first is updated.
        ShadowDataSourceRecord record = existing.isEmpty() ? new ShadowDataSourceRecord() : existing.get(0);
        record.setDataSourceId(dataSourceId);
        record.setPrimaryKey(primaryKey);
        record.setDataMap(data);
        // A new record with no id is created, and a found one is updated.
        getRecordDao().createOrUpdate(record);
    }

    /**
     * Stores many records in one transaction.
     */
    public void putAll(final int dataSourceId, final Map<String, Map<String, String>> recordsByKey) throws SQLException {
        try {
            // All puts run inside one ORMLite batch call, which the javadoc above describes as one
            // transaction.
            getRecordDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Map.Entry<String, Map<String, String>> entry : recordsByKey.entrySet()) {
                        put(dataSourceId, entry.getKey(), entry.getValue());
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            // SQL errors pass through unchanged; any other exception from the batch is wrapped as
            // an SQLException.
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public void remove(int dataSourceId, List<String> primaryKeys) throws SQLException {
        // An empty list returns at once, without building or running a delete.
        if (primaryKeys.isEmpty()) {
            return;
        }
        DeleteBuilder<ShadowDataSourceRecord, Integer> deleteBuilder = getRecordDao().deleteBuilder();
        Object[] keys = new Object[primaryKeys.size()];
        for (int i = 0; i < keys.length; i++) {
            // Each key is bound as its own parameter of the IN list.
            keys[i] = new SelectArg(primaryKeys.get(i));
        }
        // Limited to this data source, so the same key under another data source id stays.
        deleteBuilder.where().eq("dataSourceId", dataSourceId).and().in("primaryKey", keys);
        deleteBuilder.delete();
    }
}
