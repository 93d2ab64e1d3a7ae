/*
 * Tracks several checked list items by storing only their hash codes in a set. Any two items with
 * the same hashCode count as one checked item, and checking an item twice counts once. The count
 * is the number of distinct hashes.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.solrafen.snappii.database.DatasourceItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class MultipleItemCheckManager extends DataSourceItemCheckManager {

    private Set<Integer> checkedItemsHashCodes = new HashSet<>();

    public MultipleItemCheckManager() {
    }

    @Override
    public void setItemChecked(DatasourceItem item, boolean isChecked) {
        if (!isChecked) {
            // Removing a hash that is not present, or adding one that already is, leaves the set
            // unchanged.
            checkedItemsHashCodes.remove(hashItem(item));
        } else {
            checkedItemsHashCodes.add(hashItem(item));
        }
    }

    @Override
    public void setCheckedItems(Collection<DatasourceItem> checkedItems) {
        // The set is cleared first, so the given items replace the earlier selection instead of
        // adding to it.
        uncheckAllItems();
        addCheckedItems(checkedItems);
    }

    @Override
    public void setCheckedItemsHashes(Collection<Integer> checkedItems) {
        // Unlike setCheckedItems, existing hashes are kept and the given ones are added to them.
        checkedItemsHashCodes.addAll(checkedItems);
    }

    @Override
    public void addCheckedItems(Collection<DatasourceItem> checkedItems) {
        Iterables.addAll(checkedItemsHashCodes, FluentIterable.from(checkedItems).transform(new DatasourceItemToIntTransform()));
    }

    @Override
    public boolean isItemChecked(DatasourceItem item) {
        return checkedItemsHashCodes.contains(hashItem(item));
    }

    @Override
    public int getItemCheckedCount() {
        return checkedItemsHashCodes.size();
    }

    @Override
    public void uncheckAllItems() {
        checkedItemsHashCodes.clear();
    }

    private static final class DatasourceItemToIntTransform implements Function<DatasourceItem, Integer> {
        @Override
        public Integer apply(DatasourceItem input) {
            // A null item is recorded as -1 instead of causing a failure.
            return input != null ? hashItem(input) : -1;
        }
    }

}
