package com.solrafen.snappii.database.orm;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared open helper for the form drafts; getHelper and close count users so the connection
 * stays open until the last close.
 */
public class SaveFormValueHelper extends RecordTableHelper<SaveFormValueRecord> {

    /**
     * Cleared on the last close, so the next getHelper opens a new helper.
     */
    private static SaveFormValueHelper helper;
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    public SaveFormValueHelper(Context context) {
        super(context, "SavedFormValues", SaveFormValueRecord.class);
    }

    public static synchronized SaveFormValueHelper getHelper(Context context) {
        if (helper == null) {
            helper = new SaveFormValueHelper(context.getApplicationContext());
        }
        // Every getHelper call must be matched by one close.
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {
        synchronized (SaveFormValueHelper.class) {
            // Closes only when the last user closes; earlier closes just lower the count.
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }

    /**
     * The draft of the form for the record key, or null.
     */
    public SaveFormValueRecord selectOne(String formId, String dataSourceItemPrimaryKey) throws SQLException {
        QueryBuilder<SaveFormValueRecord, Integer> builder = getRecordDao().queryBuilder();
        // Bound as arguments, so ids and keys are matched literally whatever characters they hold.
        builder.where().eq("formId", new SelectArg(formId))
                .and().eq("dataSourceItemPrimaryKey", new SelectArg(dataSourceItemPrimaryKey != null ? dataSourceItemPrimaryKey : ""));
        List<SaveFormValueRecord> records = getRecordDao().query(builder.prepare());
        // save keeps at most one draft per form and key, so the first match is the only one.
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * Stores the draft in place of any earlier draft of the same form and record key.
     */
    public void save(SaveFormValueRecord record) throws SQLException {
        // The old draft is deleted before the new one is created, and the two steps are not one
        // transaction, so a failed create leaves no draft for that form and key.
        DeleteBuilder<SaveFormValueRecord, Integer> deleteBuilder = getRecordDao().deleteBuilder();
        deleteBuilder.where().eq("formId", new SelectArg(record.getFormId()))
                .and().eq("dataSourceItemPrimaryKey", new SelectArg(record.getDataSourceItemPrimaryKey()));
        deleteBuilder.delete();
        getRecordDao().create(record);
    }

    /**
     * Does nothing for null.
     */
    public void delete(SaveFormValueRecord record) throws SQLException {
        if (record != null) {
            getRecordDao().delete(record);
        }
    }
}
