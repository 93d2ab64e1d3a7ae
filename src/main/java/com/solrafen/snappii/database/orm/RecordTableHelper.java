package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * An open helper of a database holding one table of records with Integer ids. Raising the version
 * drops the stored records through onUpgrade; a downgrade leaves the table untouched.
 */
abstract class RecordTableHelper<T> extends OrmLiteSqliteOpenHelper {

    private final Class<T> recordClass;
    private Dao<T, Integer> dao;

    RecordTableHelper(Context context, String databaseName, Class<T> recordClass) {
        // Every database of this kind is at version 1 and uses the default cursor factory.
        super(context, databaseName, null, 1);
        this.recordClass = recordClass;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, recordClass);
        } catch (SQLException e) {
            // Logged under the subclass name, so the log shows which database failed.
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Passing true ignores errors from a missing table before the table is created again.
            TableUtils.dropTable(connectionSource, recordClass, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades leave the existing tables untouched
    }

    /**
     * The DAO is made once per helper instance and reused.
     */
    Dao<T, Integer> getRecordDao() throws SQLException {
        if (dao == null) {
            dao = getDao(recordClass);
        }
        return dao;
    }
}
