/*
 * Base for check managers over data source items, where hashItem gives the item's hashCode as the
 * key that marks it checked.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DatasourceItem;

public abstract class DataSourceItemCheckManager implements CheckManager<DatasourceItem> {

    protected DataSourceItemCheckManager() {
    }

    public static int hashItem(DatasourceItem item) {
        return item.hashCode();
    }

}
