/*
 * Contract for a store of string-map records grouped by data source id and user id. `add` returns
 * the new key, `update` and `updateOrCreate` write by primary key, and `select` and both `remove`
 * forms stay within one data source, while `clearAll` empties the whole store.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface DataSourceHelperImpl<T> {
    Integer add(int dataSourceId, int userId, Map<String, String> data) throws SQLException;

    T update(int dataSourceId, int userId, int primaryKey, Map<String, String> data) throws SQLException;

    void updateOrCreate(int dataSourceId, int userId, int primaryKey, Map<String, String> data) throws SQLException;

    List<T> select(int dataSourceId) throws SQLException;

    void remove(int dataSourceId, Integer key) throws SQLException;

    void remove(int dataSourceId, List<Integer> keys) throws SQLException;

    void clearAll() throws SQLException;

    ConnectionSource getLocalConnectionSource();
}
