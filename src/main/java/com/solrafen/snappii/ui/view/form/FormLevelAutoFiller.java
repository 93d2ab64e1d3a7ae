/*
 * Gets the values a UniversalForm should be auto-filled with, based on its auto-fill settings.
 * When fields mapping is enabled and the settings' filter is ready, it runs one synchronous select
 * and maps the first row's values through the fields mapping into SValues.
 */
package com.solrafen.snappii.ui.view.form;

import android.util.Log;

import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.values.SValue;

import java.util.Collections;
import java.util.List;

public class FormLevelAutoFiller {

    private static String TAG = FormLevelAutoFiller.class.getSimpleName();

    /**
     * Returns an empty list for non-forms, missing or disabled settings, a filter that is not
     * ready, no rows, or a select that throws.
     */
    public List<SValue> getAutoFillValues(Control control) {
        if (control instanceof UniversalForm) {
            UniversalForm universalForm = (UniversalForm) control;
            AutoFillSettings autoFillSettings = universalForm.getAutoFillSettings();
            if (autoFillSettings != null && autoFillSettings.isUseFieldsMapping() && autoFillSettings.getFilterOptions().isFilterReady()) {
                SelectDataQuery dataQuery = new SelectDataQuery();
                dataQuery.setDataSourceId(autoFillSettings.getDataSourceId());
                dataQuery.setAggregateFunction(autoFillSettings.getAggregateFunction());
                // Sort options and filter both come from the settings, so they decide which row
                // comes first.
                dataQuery.setSortOptions(autoFillSettings.getSortOptions().serverSortOptions);
                autoFillSettings.getFilterOptions().assignToQuery(dataQuery);
                dataQuery.setStart(0);
                try {
                    DataSourceSelectResult dataSourceSelectResult = DataSourceManager.getInstance().selectSync(dataQuery);
                    if (dataSourceSelectResult.getItems() != null && !dataSourceSelectResult.getItems().isEmpty()) {
                        DatasourceItem datasourceItem = dataSourceSelectResult.getItems().get(0);
                        // The row's own datasource id is passed along, and the fields mapping
                        // decides which of its fields become values.
                        return DataSourceUtils.getSValues(datasourceItem.getDataSourceId(), autoFillSettings.getFieldsMapping(), datasourceItem.getValues());
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        return Collections.emptyList();
    }
}
