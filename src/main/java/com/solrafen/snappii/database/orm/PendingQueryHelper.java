package com.solrafen.snappii.database.orm;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared open helper for the queue of offline data source changes; getHelper and close count
 * users so the connection stays open until the last close.
 */
public class PendingQueryHelper extends RecordTableHelper<PendingQueryRecord> {

    /**
     * Cleared on the last close, so the next getHelper opens a new helper.
     */
    private static PendingQueryHelper helper;
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    public PendingQueryHelper(Context context) {
        super(context, "PendingQueries", PendingQueryRecord.class);
    }

    public static synchronized PendingQueryHelper getHelper(Context context) {
        if (helper == null) {
            helper = new PendingQueryHelper(context.getApplicationContext());
        }
        // Every getHelper call must be matched by one close.
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {
        synchronized (PendingQueryHelper.class) {
            // Closes only when the last user closes; earlier closes just lower the count.
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }

    public PendingQueryRecord add(PendingQueryRecord record) throws SQLException {
        // create returns the number of rows inserted; anything but 1 is treated as a failure.
        if (getRecordDao().create(record) != 1) {
            throw new SQLException("Can`t add pending query");
        }
        return record;
    }

    public PendingQueryRecord update(PendingQueryRecord record) throws SQLException {
        // Every update sets the last update time to now.
        record.setLastUpdateAt(Calendar.getInstance().getTime());
        getRecordDao().update(record);
        return record;
    }

    /**
     * Unfinished queries in the order they were queued, so an add runs before the changes made
     * to the record it created.
     */
    public List<PendingQueryRecord> getUnfinished() throws SQLException {
        QueryBuilder<PendingQueryRecord, Integer> builder = getRecordDao().queryBuilder();
        builder.where().eq("finished", false);
        // Ids are generated in increasing order, so sorting by id gives the order of queueing.
        builder.orderBy("id", true);
        return getRecordDao().query(builder.prepare());
    }
}
