/*
 * Keeps form submit tasks in their own SQLite database through one shared ORMLite helper. Callers
 * obtain it with `getHelper`, which counts users, and must pair each call with `close`; the
 * database closes only when that count returns to zero. Records are added, updated with a fresh
 * last-update time, listed or deleted by their finished flag, or removed by id, all through one
 * lazily created DAO. A schema version change drops the table and recreates it, losing any stored
 * tasks.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FormSubmitTaskHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = FormSubmitTaskHelper.class.getSimpleName();

    private static FormSubmitTaskHelper helper;
    /**
     * Number of `getHelper` calls not yet matched by `close`; shared by every holder of the single
     * instance.
     */
    private static AtomicInteger usageCounter = new AtomicInteger(0);

    private Dao<FormSubmitTaskRecord, Integer> dao;

    public FormSubmitTaskHelper(Context context) {
        // Raising version 11 runs `onUpgrade`, which discards every stored task.
        super(context, "FormSubmitTasks", null, 11);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, FormSubmitTaskRecord.class);
        } catch (SQLException e) {
            // Errors are logged and swallowed, so nothing is thrown to the code opening the
            // database.
            Log.e(TAG, e.getMessage(), e);
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, FormSubmitTaskRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades leave the existing tables untouched
    }

    private Dao<FormSubmitTaskRecord, Integer> getDao() throws SQLException {
        // Looked up on first use and reused by every later call on this instance.
        if (dao == null) {
            dao = getDao(FormSubmitTaskRecord.class);
        }
        return dao;
    }

    public FormSubmitTaskRecord add(FormSubmitTaskRecord formSubmitTaskRecord) throws SQLException {
        // `create` returns the number of rows inserted, and anything but 1 becomes an exception;
        // on success ORMLite writes the generated id into the passed record, which is returned.
        if (getDao().create(formSubmitTaskRecord) != 1) {
            throw new SQLException("Can`t add local record");
        }
        return formSubmitTaskRecord;
    }

    /**
     * Creation uses the application context so the shared helper does not hold on
     * to an activity.
     */
    public static synchronized FormSubmitTaskHelper getHelper(Context context) {
        // `close` sets this back to null once the last user leaves, so the next call builds a new
        // helper.
        if (helper == null) {
            helper = new FormSubmitTaskHelper(context.getApplicationContext());
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {
        synchronized (FormSubmitTaskHelper.class) {
            // Only the close that brings the count to zero really closes the database; locking on
            // the class matches the synchronized `getHelper`, so no instance is handed out
            // mid-close.
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }

    public FormSubmitTaskRecord update(FormSubmitTaskRecord record) throws SQLException {
        // The timestamp is set on the caller's object before saving, so the object carries it even
        // if the update throws.
        record.setLastUpdateAt(Calendar.getInstance().getTime());
        getDao().update(record);
        return record;
    }

    public void deleteUnfinished() throws SQLException {
        DeleteBuilder<FormSubmitTaskRecord, Integer> deleteBuilder = getDao().deleteBuilder();
        // Deletes every task whose finished flag is false.
        deleteBuilder.where().eq("finished", false);
        PreparedDelete<FormSubmitTaskRecord> deleteQuery = deleteBuilder.prepare();
        getDao().delete(deleteQuery);
    }

    public List<FormSubmitTaskRecord> getUnfinished() throws SQLException {
        QueryBuilder<FormSubmitTaskRecord, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("finished", false);
        // False means descending, so the most recently updated unfinished task comes first.
        queryBuilder.orderBy("lastUpdateAt", false);
        PreparedQuery<FormSubmitTaskRecord> preparedQuery = queryBuilder.prepare();
        return getDao().query(preparedQuery);
    }

    public void remove(Integer key) throws SQLException {
        DeleteBuilder<FormSubmitTaskRecord, Integer> deleteBuilder = getDao().deleteBuilder();
        // Deletes at most the row with this generated id; an unknown key deletes nothing.
        deleteBuilder.where().eq("id", key);
        PreparedDelete<FormSubmitTaskRecord> deleteQuery = deleteBuilder.prepare();
        getDao().delete(deleteQuery);
    }
}
