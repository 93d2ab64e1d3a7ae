/*
 * Keeps an STableSelectionValue in step with the checked rows of a table selection control. The
 * check manager is chosen from the control's selection mode. setValue pushes stored hashes into
 * that manager and redraws the view. onItemCheck and selectAll then mirror each check change into
 * the value by mapping the item to an SFormValue keyed by its hashCode. Both dereference value, so
 * setValue with a non-null value must run before any check event.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;
import java.util.Map;

public class TableSelectionPresenterImpl extends AdvancedListPresenterImpl implements TableSelectionPresenter {

    /**
     * Null until setValue is called.
     */
    private STableSelectionValue value;

    public TableSelectionPresenterImpl(AdvancedControl control, DatasourceItem parentDatasourceItem,
                                       DataSourceDataProvider dataProvider,
                                       DataLoader loader,
                                       NewSnappiiRequestor requestor) {
        super(control, parentDatasourceItem, dataProvider, loader, requestor);
    }

    @Override
    protected TableSelectionControl getControl() {
        return (TableSelectionControl) super.getControl();
    }

    @Override
    protected CheckManager<DatasourceItem> createCheckManager() {
        final CheckManager<DatasourceItem> checkManager;
        TableSelectionControl.SelectionMode selectionMode = getControl().getSelectionMode();
        // MULTIPLE gets the multiple-item manager; SINGLE, DATA_MAPPING and any other mode fall
        // back to the single-item manager.
        switch (selectionMode) {
            case MULTIPLE:
                checkManager = new MultipleItemCheckManager();
                break;
            case SINGLE:
            case DATA_MAPPING:
                checkManager = new SingleItemCheckManager();
                break;
            default:
                checkManager = new SingleItemCheckManager();
        }
        return checkManager;
    }

    @Override
    public void setValue(STableSelectionValue value) {
        this.value = value;
        CheckManager<DatasourceItem> checkManager = getCheckManager();
        // If the manager is not created yet or value is null, the value is only stored: no hashes
        // are applied and the view is not refreshed.
        if (checkManager != null && value != null) {
            checkManager.setCheckedItemsHashes(value.getItemsHashCodes());
            getView().dataInvalidated();
        }
    }

    @Override
    public void onItemCheck(int position, boolean checked) {
        TableSelectionControl.SelectionMode selectionMode = getControl().getSelectionMode();
        // Matches createCheckManager: every mode except MULTIPLE behaves as single selection.
        boolean singleMode = selectionMode != TableSelectionControl.SelectionMode.MULTIPLE;
        // Checking in single mode first clears all checks and the value, so only the new row
        // remains; unchecking skips this.
        if (singleMode && checked) {
            selectAll(false);
        }
        super.onItemCheck(position, checked);
        DatasourceItem item = getDataProvider().getItem(position);
        final int itemHashCode = item.hashCode();
        if (checked) {
            final TableSelectionControl tableSelectionControl = getControl();
            SFormValue formValue = mapItemToValue(item, tableSelectionControl);
            // Keyed by hashCode so removeWithItemHashCode can find the entry when the row is
            // unchecked.
            value.add(formValue, itemHashCode);
        } else {
            value.removeWithItemHashCode(itemHashCode);
        }
    }

    @Override
    public void selectAll(boolean selectAll) {
        super.selectAll(selectAll);
        // The value is always emptied, then refilled from the provider's checked state, so
        // selectAll(false) leaves it empty.
        value.clear();
        if (selectAll) {
            DataSourceDataProvider dataProvider = getDataProvider();
            List<DatasourceItem> items = dataProvider.getItems();
            for (int i = 0; i < items.size(); i++) {
                // Relies on super.selectAll having already updated the provider's check state.
                if (dataProvider.isItemChecked(i)) {
                    final TableSelectionControl tableSelectionControl = getControl();
                    DatasourceItem item = items.get(i);
                    SFormValue formValue = mapItemToValue(item, tableSelectionControl);
                    value.add(formValue, item.hashCode());
                }
            }
        }
    }

    @Override
    public STableSelectionValue getValue() {
        return value;
    }

    @Override
    public void onDataLoaded(List<DatasourceItem> newLoadedItems) {
        TableSelectionControl tableSelectionControl = getControl();
        if (tableSelectionControl.isSelectAllOnLoad()) {
            if (newLoadedItems != null) {
                // New items are checked before selectAll(true) rebuilds the value; in single mode
                // only the first new item stays checked.
                getCheckManager().addCheckedItems(newLoadedItems);
                selectAll(true);
            }
        }
        super.onDataLoaded(newLoadedItems);
    }

    /**
     * Builds a form value named by the control id, holding the SValues of the control's fields
     * taken from the item's value map, plus the item itself.
     */
    private SFormValue mapItemToValue(DatasourceItem item, TableSelectionControl tableSelectionControl) {
        Map<String, SValue> map = item.getValues();
        SFormValue formValue = new SFormValue(tableSelectionControl.getControlId());
        List<SValue> values = DataSourceUtils.getSValues(tableSelectionControl.getDataSourceId(), tableSelectionControl.getFields(), map);
        formValue.addControlValues(values);
        formValue.setDatasourceItem(item);
        return formValue;
    }

}
