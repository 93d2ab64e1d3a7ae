package com.solrafen.snappii.database;

import java.util.List;

/**
 * Told when the records of a data source it registered for with DataSourceManager have changed.
 * Called on the main thread.
 */
public interface DataSourceInvalidateListener {

    enum Reason {
        RECORD_ADDED,
        RECORD_UPDATED,
        RECORD_DELETED,
        /**
         * Used after a packed request changed the data source without saying which records; the
         * keys are then null.
         */
        UNKNOWN
    }

    /**
     * @param affectedRecordsPrimaryKeys keys of the changed records, or null when not known
     */
    void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys);
}
