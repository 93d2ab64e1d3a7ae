/*
 * Implements the data-source contract on a local SQLite database named `LocalDataSource`, keeping
 * every source's records in one table, told apart by `dataSourceId` and `snappiiPrimaryKey`.
 * Writes stamp the current time and user id. `update` merges new fields into the stored map, while
 * `updateOrCreate` replaces the map outright. All queries go through one lazily created DAO.
 * `getHelper` returns a fresh instance each time, so every caller owns and closes its own helper,
 * and a version change drops and recreates the table.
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
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalDataSourceHelper extends OrmLiteSqliteOpenHelper implements DataSourceHelperImpl<DataSourceRecord> {

    public static final String TAG = LocalDataSourceHelper.class.getSimpleName();

    private Dao<LocalDataSourceRecord, Integer> localDataSourceDao;

    public LocalDataSourceHelper(Context context) {
        // Raising version 2 makes `onUpgrade` drop all local records.
        super(context, "LocalDataSource", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, LocalDataSourceRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, LocalDataSourceRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades leave the existing tables untouched
    }

    private Dao<LocalDataSourceRecord, Integer> getLocalDataSourceDao() throws SQLException {
        if (localDataSourceDao == null) {
            localDataSourceDao = getDao(LocalDataSourceRecord.class);
        }
        return localDataSourceDao;
    }

    @Override
    public Integer add(int dataSourceId, int userId, Map<String, String> data) throws SQLException {
        final LocalDataSourceRecord localDataSourceRecord = new LocalDataSourceRecord();
        localDataSourceRecord.setDataSourceId(dataSourceId);
        localDataSourceRecord.setSnappiiUserId(userId);
        localDataSourceRecord.setSnappiiLastUpdate(Calendar.getInstance().getTime());
        localDataSourceRecord.setDataMap(data);
        // `create` returns the number of rows inserted; anything but 1 becomes an exception.
        if (getLocalDataSourceDao().create(localDataSourceRecord) != 1) {
            throw new SQLException("Can`t add local record");
        }
        // Read after `create`, so any key the insert assigned to the record is returned.
        return localDataSourceRecord.getSnappiiPrimaryKey();
    }

    @Override
    public LocalDataSourceRecord update(int dataSourceId, int userId, int primaryKey, Map<String, String> data) throws SQLException {
        // A missing row, or a key that matches more than one row, gives null here and ends in the
        // exception below.
        LocalDataSourceRecord recordToUpdate = selectOne(dataSourceId, primaryKey);
        if (recordToUpdate != null) {
            recordToUpdate.setSnappiiLastUpdate(Calendar.getInstance().getTime());
            recordToUpdate.setSnappiiUserId(userId);
            final Map<String, String> dataMap = recordToUpdate.getDataMap();
            // New values win on shared keys and untouched stored keys stay; for example, stored
            // {a=1, b=2} plus data {b=3} saves {a=1, b=3}.
            final Map<String, String> mergedData = new HashMap<String, String>(dataMap);
            mergedData.putAll(data);
            recordToUpdate.setDataMap(mergedData);
            int action = getLocalDataSourceDao().update(recordToUpdate);
            // `update` returns the number of rows changed, and only exactly 1 counts as success.
            if (action == 1) {
                return recordToUpdate;
            }
        }
        throw new SQLException("Can`t update local record");
    }

    @Override
    public void updateOrCreate(int dataSourceId, int userId, int primaryKey, Map<String, String> data) throws SQLException {
        // Built fresh, so unlike `update` the stored map is replaced, not merged.
        LocalDataSourceRecord record = new LocalDataSourceRecord();
        record.setDataSourceId(dataSourceId);
        record.setSnappiiUserId(userId);
        record.setSnappiiPrimaryKey(primaryKey);
        record.setSnappiiLastUpdate(Calendar.getInstance().getTime());
        record.setDataMap(data);
        // ORMLite's `createOrUpdate` looks the record up by its id field and inserts it when no
        // row exists.
        getLocalDataSourceDao().createOrUpdate(record);
    }

    @Override
    public List<DataSourceRecord> select(int dataSourceId) throws SQLException {
        final QueryBuilder<LocalDataSourceRecord, Integer> queryBuilder = getLocalDataSourceDao().queryBuilder();
        queryBuilder.where().eq("dataSourceId", dataSourceId);
        final PreparedQuery<LocalDataSourceRecord> preparedQuery = queryBuilder.prepare();
        // The rows are copied into a list of the interface type, because a list of the concrete
        // record type cannot be returned as `List<DataSourceRecord>`.
        final List<DataSourceRecord> result = new ArrayList<DataSourceRecord>();
        result.addAll(getLocalDataSourceDao().query(preparedQuery));
        return result;
    }

    public LocalDataSourceRecord selectOne(int dataSourceId, Integer primaryKey) throws SQLException {
        final QueryBuilder<LocalDataSourceRecord, Integer> queryBuilder = getLocalDataSourceDao().queryBuilder();
        queryBuilder.where().eq("dataSourceId", dataSourceId).and().eq("snappiiPrimaryKey", primaryKey);
        final PreparedQuery<LocalDataSourceRecord> preparedQuery = queryBuilder.prepare();
        final List<LocalDataSourceRecord> selectResult = getLocalDataSourceDao().query(preparedQuery);
        // Zero matches and several matches both yield null.
        return selectResult.size() == 1 ? selectResult.get(0) : null;
    }

    @Override
    public void remove(int dataSourceId, Integer key) throws SQLException {
        DeleteBuilder<LocalDataSourceRecord, Integer> deleteBuilder = getLocalDataSourceDao().deleteBuilder();
        // Both conditions together limit the delete to this data source, so an equal key in
        // another source is kept.
        deleteBuilder.where().eq("dataSourceId", dataSourceId).and().eq("snappiiPrimaryKey", key);
        final PreparedDelete<LocalDataSourceRecord> deleteQuery = deleteBuilder.prepare();
        getLocalDataSourceDao().delete(deleteQuery);
    }

    @Override
    public void remove(int dataSourceId, List<Integer> keys) throws SQLException {
        DeleteBuilder<LocalDataSourceRecord, Integer> deleteBuilder = getLocalDataSourceDao().deleteBuilder();
        // An empty key list returns without touching the table.
        if (!keys.isEmpty()) {
            Where<LocalDataSourceRecord, Integer> whereClauses = deleteBuilder.where();
            for (Integer key : keys) {
                // Each `eq` is pushed onto the Where's clause stack, and `or(n)` then joins the
                // last n of them.
                whereClauses.eq("snappiiPrimaryKey", key);
            }
            whereClauses.or(keys.size());
            whereClauses.eq("dataSourceId", dataSourceId);
            // `and(2)` joins the OR group with the `dataSourceId` test; for keys [4, 9] and source
            // 3 this yields (key=4 OR key=9) AND dataSourceId=3.
            whereClauses.and(2);
            deleteBuilder.setWhere(whereClauses);
            final PreparedDelete<LocalDataSourceRecord> deleteQuery = deleteBuilder.prepare();
            getLocalDataSourceDao().delete(deleteQuery);
        }
    }

    @Override
    public void clearAll() throws SQLException {
        // Empties the one shared table, removing the records of every data source at once.
        TableUtils.clearTable(connectionSource, LocalDataSourceRecord.class);
    }

    /**
     * Not a singleton: each call constructs a new helper over the application context, and the
     * caller must close the one it got.
     */
    public static synchronized LocalDataSourceHelper getHelper(Context context) {
        return new LocalDataSourceHelper(context.getApplicationContext());
    }


    @Override
    public ConnectionSource getLocalConnectionSource() {
        // Exposes the inherited connection source to callers working below the DAO.
        return getConnectionSource();
    }

    @Override
    public void close() {
        super.close();
    }
}
