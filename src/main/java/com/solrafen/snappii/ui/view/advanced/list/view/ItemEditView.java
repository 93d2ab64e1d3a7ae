package com.solrafen.snappii.ui.view.advanced.list.view;

import com.solrafen.snappii.database.DatasourceItem;

/**
 * Opens the form that adds an item to a list's data source or edits one of its items.
 */
public interface ItemEditView {

    /**
     * The parent item is the one that the list's items belong under.
     */
    void add(DatasourceItem datasourceItem, DatasourceItem parentDatasourceItem);

    void edit(DatasourceItem datasourceItem, DatasourceItem parentDatasourceItem);
}
