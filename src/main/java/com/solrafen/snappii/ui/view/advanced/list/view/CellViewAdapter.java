package com.solrafen.snappii.ui.view.advanced.list.view;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;

/**
 * Adapter of an advanced list's cells.
 */
public interface CellViewAdapter {

    /**
     * Asked about each item to decide whether its cell shows edit and delete buttons.
     */
    void setEditPermissions(EditPermissions editPermissions);

    /**
     * Whether the current user may edit or delete a given item; decides which cells show the
     * edit and delete buttons.
     */
    interface EditPermissions {

        boolean isAllowItemEdit(DatasourceItem item);

        boolean isAllowItemDelete(DatasourceItem item);
    }

    /**
     * What happens to a cell, by its position in the list.
     */
    interface Listener {

        /**
         * Every callback names the cell by its position in the adapter.
         */
        void onItemClick(int position);

        void onItemDelete(int position);

        void onItemEdit(int position);

        void onItemCheck(int position, boolean checked);

        /**
         * A button inside a cell was pressed. formValue and view belong to that button.
         */
        void onSButtonClicked(int position, SFormValue formValue, SView view);
    }
}
