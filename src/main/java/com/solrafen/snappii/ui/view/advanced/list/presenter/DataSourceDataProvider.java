/*
 * Holds the loaded list items in order and answers position-based lookups and check state for the
 * list view, reading checks from the shared check manager.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

public class DataSourceDataProvider implements CheckableDataProvider<DatasourceItem> {

    private List<DatasourceItem> availableItems = new ArrayList<>();
    private CheckManager<DatasourceItem> checkManager;

    public void setCheckManager(CheckManager<DatasourceItem> checkManager) {
        this.checkManager = checkManager;
    }

    @Override
    public DatasourceItem getItem(int position) {
        return availableItems.get(position);
    }

    @Override
    public int getCount() {
        return availableItems.size();
    }

    @Override
    public boolean isItemChecked(int position) {
        // Reports every position as unchecked until a check manager is set.
        return checkManager == null ? false : checkManager.isItemChecked(getItem(position));
    }

    protected List<DatasourceItem> getItems() {
        // Returns the backing list itself, so callers see later changes and their own edits affect
        // this provider.
        return availableItems;
    }

    protected void remove(DatasourceItem item) {
        availableItems.remove(item);
    }

    protected void clear() {
        availableItems.clear();
    }
}
