/*
 * Stores reminders in a single-table database of its own through ORMLite. The table is created on
 * first open, and the DAO is fetched once and reused on every later call. Adding a reminder fails
 * with an exception unless exactly one row is written. Only active reminders are returned by the
 * query.
 */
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
import java.util.List;

/**
 * Keeps the user's reminders. Each instance opens its own connection and the caller must close
 * it.
 */
public class AlarmHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = AlarmHelper.class.getSimpleName();

    private Dao<AlarmRecord, Integer> dao;

    public AlarmHelper(Context context) {
        // Raising this version drops every stored reminder through onUpgrade.
        super(context.getApplicationContext(), "Alarms", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // A failure is logged rather than thrown, so later calls may run without a table.
            TableUtils.createTable(connectionSource, AlarmRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors from a missing table, and the table is then built again
            // empty.
            TableUtils.dropTable(connectionSource, AlarmRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private Dao<AlarmRecord, Integer> getAlarmDao() throws SQLException {
        // Fetched on first use and kept for the life of this helper.
        if (dao == null) {
            dao = getDao(AlarmRecord.class);
        }
        return dao;
    }

    /**
     * Stores a new reminder; its id is set on return.
     */
    public AlarmRecord addAlarm(AlarmRecord record) throws SQLException {
        // create returns the number of rows written, so any count other than 1 is taken as
        // failure.
        if (getAlarmDao().create(record) != 1) {
            throw new SQLException("Can`t add alarm");
        }
        return record;
    }

    public void updateAlarm(AlarmRecord record) throws SQLException {
        // Writes the row matching the record's id; the returned row count is not checked.
        getAlarmDao().update(record);
    }

    public List<AlarmRecord> getActiveAlarms() throws SQLException {
        QueryBuilder<AlarmRecord, Integer> builder = getAlarmDao().queryBuilder();
        builder.where().eq("active", true);
        return getAlarmDao().query(builder.prepare());
    }
}
