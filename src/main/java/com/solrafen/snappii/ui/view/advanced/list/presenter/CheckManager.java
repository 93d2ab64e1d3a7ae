/*
 * Tracks which list items are checked: replacing, adding to or clearing the checked set, counting
 * it, and reading or changing a single item's state.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.Collection;

public interface CheckManager<T> {

    void setCheckedItems(Collection<T> items);

    void setCheckedItemsHashes(Collection<Integer> hashes);

    void addCheckedItems(Collection<DatasourceItem> items);

    int getItemCheckedCount();

    void uncheckAllItems();

    boolean isItemChecked(T item);

    void setItemChecked(DatasourceItem item, boolean checked);
}
