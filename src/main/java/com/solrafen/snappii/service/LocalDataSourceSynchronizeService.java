/*
 * On the first app run, copies the records of each configured data source flagged for local
 * copying from the global store into the local store. For each such source it selects all records
 * synchronously, skips records marked deleted, and drops the system fields the record carries. It
 * then adds the remaining values through DataSourceManager, whose handler only logs the outcome.
 * Failures are logged and skipped per record and per data source, so one bad source or record does
 * not stop the rest.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceType;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class LocalDataSourceSynchronizeService extends IntentService {
    private static final String TAG = LocalDataSourceSynchronizeService.class.getSimpleName();

    public LocalDataSourceSynchronizeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //run service only on first app run
        boolean firstAppRun = PreferenceManager.getInstance().isFirstAppRun();
        // The first-run flag is only read here; this service does not clear it.
        if (firstAppRun) {
            Log.i(TAG, "Started sync local datasources");
            copyDataFromRemoteToLocal();
            Log.i(TAG, "Sync local datasources finished");
        }
    }

    private void copyDataFromRemoteToLocal() {
        Config config = SnappiiApplication.getConfig();
        for(DataSource dataSource: config.getDataSources()) {
            if(dataSource.getCommonSettings().isCopyDataAtLocal()) {
                SelectDataQuery query = new SelectDataQuery();
                // A page size of Integer.MAX_VALUE fetches every record of the source in a single
                // page.
                query.setPageSize(Integer.MAX_VALUE);
                query.setDataSourceId(dataSource.getId());
                try {
                    DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query, DataSourceType.GLOBAL);
                    if(result.getItems() != null && !result.getItems().isEmpty()) {
                        for(final DatasourceItem item : result.getItems()) {
                            // Each record has its own try, so a failing record is logged and the
                            // loop moves on to the next one.
                            try {
                                if(!item.isSnappiiIsDeleted()) {
                                    // Working on a copy keeps the field removal below from
                                    // changing the item's own raw values.
                                    Map<String, String> values = new HashMap<String, String>();
                                    values.putAll(item.getRawValues());
                                    removeEmptySystemFields(values, DataField.getSystemFields(), item);

                                    // The add result is reported only through these callbacks,
                                    // which just log it; the loop does not check it.
                                    DataSourceManager.getInstance().add(dataSource.getId(), values, new AsyncHandler<DataSourceAddResult>() {
                                        @Override
                                        public void onSuccess(DataSourceAddResult result) {
                                            Log.i(TAG, "Success. Data loaded from global to local for: " + item.getDataSourceId());
                                        }

                                        @Override
                                        public void onError(Exception exception) {
                                            Log.e(TAG, exception.getMessage());
                                        }
                                    });
                                }
                            }
                            catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }



    /**
     * Removes each listed system field whose key appears in the item's raw values, empty or not:
     * with system fields {a, b} and raw values {a: "", b: "7", c: "x"}, the map keeps only c.
     */
    private void removeEmptySystemFields(Map<String, String> map, String [] systemFields, DatasourceItem item) {
        for (String fld : systemFields) {
            if (item.getRawValues().containsKey(fld)) {
                map.remove(fld);
            }
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context.getApplicationContext(), LocalDataSourceSynchronizeService.class);
    }
}
