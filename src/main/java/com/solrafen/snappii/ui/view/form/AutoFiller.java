/*
 * Works out which datasource item a form control's value should be filled from. getAutoFillItem
 * first adjusts the item stored on the SFormValue according to the kind of control, then picks a
 * result by the value's mode. When nothing usable is found, it falls back to the first row of the
 * form's datasource. Mode 2 goes through getUpdateItem, which for update submissions either copies
 * the parent item or loads a row with a synchronous select. Several steps replace the value's
 * stored item in place, so the SFormValue is both input and output, and a later call can see a
 * different item.
 */
package com.solrafen.snappii.ui.view.form;

import android.util.Log;

import com.google.common.collect.Sets;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AutoFiller {

    private static String TAG = AutoFiller.class.getSimpleName();
    /**
     * Static and identity-based, so it is shared by every AutoFiller and records each SFormValue
     * object, not each equal value, once it has been moved to its parent item.
     */
    private static Set<SFormValue> updatedFormValues = Sets.newIdentityHashSet();
    private FormView.Type formType = FormView.Type.DEFAULT;
    /**
     * Set through forceUpdateData; when true, the current-item path in getUpdateItem reloads the
     * row by primary key.
     */
    private boolean needUpdateData = false;

    public AutoFiller(FormView.Type formType) {
        this.formType = formType;
    }

    /**
     * Resolves the datasource item used to fill the given control's value,
     * falling back to the form's auto-fill data when none is found.
     */
    public DatasourceItem getAutoFillItem(Control currentControl, SFormValue currentValue) {
        DatasourceItem autoFillResult = null;
        if (currentControl instanceof UniversalForm) {
            UniversalForm universalForm = (UniversalForm) currentControl;
            FormAction dsAction = universalForm.getDataSourceAction();
            if (dsAction != null) {
                // For forms, the stored item keeps its data but is pointed at the datasource of
                // the form's datasource action.
                currentValue.getDatasourceItem().setDataSourceId(dsAction.getDataSourceId());
            }
        } else if (currentControl.isControlContainer()) {
            // Extract dataSourceItem for related data if control is container
            if (!updatedFormValues.contains(currentValue)) {
                // Move to the parent item only once per form value
                currentValue.setDatasourceItem(currentValue.getDatasourceItem().getParentItem());
                // Recording the value stops a later call from climbing another level up.
                updatedFormValues.add(currentValue);
            }
        } else if (currentControl instanceof AdvancedControl
                || currentControl instanceof TableInput) {
            // skip controls with inner providers
        } else {
            // Plain controls lose their stored item, and the fallback only serves UniversalForm,
            // so for them this method returns null in every mode.
            currentValue.setDatasourceItem(null);
        }
        // Mode 0 returns the stored item as is. Mode 1 returns it but stores its parent wrapper on
        // the value. Mode 2 resolves an update item. Any other mode leaves the result null, which
        // triggers the fallback.
        switch (currentValue.getMode()) {
            case 0:
                autoFillResult = currentValue.getDatasourceItem();
                break;
            case 1:
                autoFillResult = currentValue.getDatasourceItem();
                if (autoFillResult != null) {
                    currentValue.setDatasourceItem(autoFillResult.createParentWrapper());
                }
                break;
            case 2:
                autoFillResult = getUpdateItem(currentValue, currentControl);
                break;
            default:
                break;
        }
        // An empty item counts as missing, so the form-level first row also covers items with no
        // data.
        if (autoFillResult == null || autoFillResult.isEmpty()) {
            autoFillResult = getAutoFillDataForForm(currentControl);
        }
        return autoFillResult;
    }

    /**
     * Returns this so the flag can be set in the same expression that calls getAutoFillItem.
     */
    public AutoFiller forceUpdateData(boolean needUpdateData) {
        this.needUpdateData = needUpdateData;
        return this;
    }

    private DatasourceItem getUpdateItem(SFormValue currentValue, Control currentControl) {
        DatasourceItem updateItem = null;
        // Custom advanced-list forms use the stored item without running any query.
        if (formType == FormView.Type.ADVANCED_LIST_CUSTOM_FORM) {
            updateItem = currentValue.getDatasourceItem();
        } else if (currentControl instanceof UniversalForm) {
            UniversalForm form = (UniversalForm) currentControl;
            FormAction dsAction = form.getDataSourceAction();
            // Only UPDATE submissions produce an item here; other submission types return null and
            // fall back in getAutoFillItem.
            if (dsAction.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE) {
                if (dsAction.getFillFormFrom() == DataSourceEnums.FillFormFrom.CURRENT_ITEM) {
                    // The value receives a copy of the parent item that is still linked back to
                    // that parent.
                    DatasourceItem datasourceItem = currentValue.getDatasourceItem().getParentItem().copy();
                    datasourceItem.setParentItem(currentValue.getDatasourceItem().getParentItem());
                    currentValue.setDatasourceItem(datasourceItem);
                    if (needUpdateData) {
                        updateCurrentDatasourceItem(currentValue, form, dsAction);
                    }
                    updateItem = currentValue.getDatasourceItem();
                } else if (!form.getUpdateActionServerFilter().isFilterReady()) {
                    Log.d(TAG, "search filter is not ready");
                } else {
                    // The stored item is replaced and returned only when the select finds a row;
                    // otherwise the result stays null.
                    if (updateDatasourceItem(currentValue, form, dsAction)) {
                        updateItem = currentValue.getDatasourceItem();
                    }
                }
            }
        } else {
            updateItem = currentValue.getDatasourceItem();
        }
        return updateItem;
    }

    /**
     * Reloads the value's current item by primary key and swaps in the first row found,
     * reattaching the previous parent. When nothing matches or the select throws, the stored item
     * stays as it was.
     */
    private void updateCurrentDatasourceItem(SFormValue currentValue, UniversalForm form, FormAction dsAction) {
        SelectDataQuery dataQuery = new SelectDataQuery();
        dataQuery.setDataSourceId(dsAction.getDataSourceId());
        dataQuery.setAggregateFunction(dsAction.getAggregateFunction());
        dataQuery.setStart(0);
        dataQuery.setSortOptions(form.getServerSortOptions());
        DatasourceItem currentItem = currentValue.getDatasourceItem();
        if (currentItem == null) {
            Log.e(TAG, "current item is null. Cannot update current item.");
        } else {
            // The key field is looked up from the item's own datasource.
            DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(currentItem.getDataSourceId());
            DataField snappiiKey = dataSource.getPrimaryKeyField();
            List<WhereItem> filterItems = new ArrayList<>();
            // A single EQUALS condition on the primary key; the first returned row is used.
            WhereItem whereItem = new WhereItem(snappiiKey, AdvancedSearchCondition.EQUALS, currentItem.getPrimaryKey(), "AND");
            filterItems.add(whereItem);
            dataQuery.setWhereItems(filterItems);
            try {
                DataSourceSelectResult dataSourceSelectResult = DataSourceManager.getInstance().selectSync(dataQuery);
                if (dataSourceSelectResult.getItems() != null && !dataSourceSelectResult.getItems().isEmpty()) {
                    DatasourceItem oldParentDatasourceItem = currentValue.getDatasourceItem().getParentItem();
                    currentValue.setDatasourceItem(dataSourceSelectResult.getItems().get(0));
                    currentValue.getDatasourceItem().setParentItem(oldParentDatasourceItem);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Works like updateCurrentDatasourceItem but filters with the form's update-action server
     * filter instead of the primary key. Returns true only when a row was found and stored.
     */
    private boolean updateDatasourceItem(SFormValue currentValue, UniversalForm form, FormAction dsAction) {
        SelectDataQuery dataQuery = new SelectDataQuery();
        dataQuery.setDataSourceId(dsAction.getDataSourceId());
        dataQuery.setAggregateFunction(dsAction.getAggregateFunction());
        dataQuery.setStart(0);
        dataQuery.setSortOptions(form.getServerSortOptions());
        form.getUpdateActionServerFilter().assignToQuery(dataQuery);
        try {
            DataSourceSelectResult dataSourceSelectResult = DataSourceManager.getInstance().selectSync(dataQuery);
            if (dataSourceSelectResult.getItems() != null && !dataSourceSelectResult.getItems().isEmpty()) {
                // The old parent is read before the swap so the new row keeps the same parent.
                DatasourceItem oldParentDatasourceItem = currentValue.getDatasourceItem().getParentItem();
                currentValue.setDatasourceItem(dataSourceSelectResult.getItems().get(0));
                currentValue.getDatasourceItem().setParentItem(oldParentDatasourceItem);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    /**
     * Finds the form's submitByDatasource action and, if it allows auto-fill, returns the first
     * row of its datasource; in every other case, including a failed select, returns null.
     */
    private DatasourceItem getAutoFillDataForForm(Control currentControl) {
        if (currentControl instanceof UniversalForm) {
            UniversalForm form = (UniversalForm) currentControl;
            FormAction dsAction = null;
            // The loop does not stop at a match, so with several such actions the last one is
            // used.
            for (FormAction action : form.getActions()) {
                if ("submitByDatasource".equals(action.getActionType())) {
                    dsAction = action;
                }
            }
            if (dsAction != null && dsAction.isAutoFillData()) {
                SelectDataQuery dataQuery = new SelectDataQuery();
                dataQuery.setDataSourceId(dsAction.getDataSourceId());
                dataQuery.setStart(0);
                // Start 0 and page size 1 fetch only the first row, with no sort options set.
                dataQuery.setPageSize(1);
                try {
                    DataSourceSelectResult dataSourceSelectResult = DataSourceManager.getInstance().selectSync(dataQuery);
                    if (dataSourceSelectResult.getItems() != null && !dataSourceSelectResult.getItems().isEmpty()) {
                        return dataSourceSelectResult.getItems().get(0);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        return null;
    }
}
