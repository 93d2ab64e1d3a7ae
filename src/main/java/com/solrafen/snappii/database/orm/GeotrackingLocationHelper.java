/*
 * Stores collected geotracking locations in the `geotracking` SQLite database through ORMLite.
 * Rows are inserted one at a time, read back as all rows for a control id, and deleted in a batch
 * by passing the records themselves. Unlike the form task helper, each construction makes a
 * separate helper with no shared instance or usage count. A version change drops and recreates the
 * table.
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
import java.util.ArrayList;
import java.util.List;

public class GeotrackingLocationHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = GeotrackingLocationHelper.class.getSimpleName();

    private Dao<GeotrackingLocationRecord, Integer> shadowDataSourceDao;

    public GeotrackingLocationHelper(Context context) {
        // The application context keeps the helper from holding an activity; raising version 4
        // wipes stored locations through `onUpgrade`.
        super(context.getApplicationContext(), "geotracking", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, GeotrackingLocationRecord.class);
        } catch (SQLException e) {
            // Only logged; the code opening the database gets no exception.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, GeotrackingLocationRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private Dao<GeotrackingLocationRecord, Integer> getGeotrackingDao() throws SQLException {
        if (shadowDataSourceDao == null) {
            shadowDataSourceDao = getDao(GeotrackingLocationRecord.class);
        }
        return shadowDataSourceDao;
    }

    public List<GeotrackingLocationRecord> getCollectedLocations(String controlId) throws SQLException {
        QueryBuilder<GeotrackingLocationRecord, Integer> builder = getGeotrackingDao().queryBuilder();
        // Matches `controlId` exactly, so a null id only finds nothing rather than rows with a
        // null column.
        builder.where().eq("controlId", controlId);
        final List<GeotrackingLocationRecord> result = new ArrayList<GeotrackingLocationRecord>();
        // Results go into a fresh list owned by the caller, which is empty when nothing matches.
        result.addAll(getGeotrackingDao().query(builder.prepare()));
        return result;
    }

    public void insert(GeotrackingLocationRecord record) throws SQLException {
        getGeotrackingDao().create(record);
    }

    public void remove(List<GeotrackingLocationRecord> toDelete) throws SQLException {
        // ORMLite deletes by each record's id, so the list should hold records read from this
        // database.
        getGeotrackingDao().delete(toDelete);
    }
}
