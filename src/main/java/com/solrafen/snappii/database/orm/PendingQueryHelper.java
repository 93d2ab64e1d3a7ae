package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared open helper for the queue of offline data source changes; getHelper and close count
 * users so the connection stays open until the last close.
 */
public class PendingQueryHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = PendingQueryHelper.class.getSimpleName();

    private static PendingQueryHelper helper;
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    private Dao<PendingQueryRecord, Integer> dao;

    public PendingQueryHelper(Context context) {
        // Raising this version drops every queued change through onUpgrade.
        super(context, "PendingQueries", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, PendingQueryRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, PendingQueryRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades leave the existing tables untouched
    }

    private Dao<PendingQueryRecord, Integer> getRecordDao() throws SQLException {
        if (dao == null) {
            dao = getDao(PendingQueryRecord.class);
        }
        return dao;
    }

    public static PendingQueryHelper getHelper(Context context) {
        if (helper == null) {
            synchronized (PendingQueryHelper.class) {
                if (helper == null) {
                    helper = new PendingQueryHelper(context.getApplicationContext());
                }
            }
        }
        // Every getHelper call must be matched by one close.
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {
        if (usageCounter.decrementAndGet() == 0) {
            super.close();
            helper = null;
        }
    }

    public PendingQueryRecord add(PendingQueryRecord record) throws SQLException {
        if (getRecordDao().create(record) != 1) {
            throw new SQLException("Can`t add pending query");
        }
        return record;
    }

    public PendingQueryRecord update(PendingQueryRecord record) throws SQLException {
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
        builder.orderBy("id", true);
        return getRecordDao().query(builder.prepare());
    }
}
