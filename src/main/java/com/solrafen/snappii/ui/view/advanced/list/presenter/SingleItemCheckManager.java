/*
 * Tracks at most one checked item by storing the hash code of that item alone, so identity is
 * judged by hashCode equality rather than by reference. Setters that take collections keep only
 * the first element, and getItemCheckedCount derives 0 or 1 from whether a hash is stored.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.Collection;
import java.util.Iterator;

public class SingleItemCheckManager extends DataSourceItemCheckManager {

    /**
     * Null means nothing is checked.
     */
    private Integer checkedItemsHashCodes;

    @Override
    public void setItemChecked(DatasourceItem item, boolean checked) {
        // Any uncheck clears the stored hash, whichever item is passed, because the else branch
        // also yields null when checked is false; checking replaces the previous hash.
        if (isItemChecked(item) && !checked) {
            checkedItemsHashCodes = null;
        } else {
            checkedItemsHashCodes = checked ? hashItem(item) : null;
        }
    }

    @Override
    public void setCheckedItems(Collection<DatasourceItem> checkedItems) {
        // Only the first element is kept, an empty collection leaves the current hash unchanged,
        // and null clears it.
        if (checkedItems != null) {
            Iterator<DatasourceItem> iterator = checkedItems.iterator();
            if (iterator.hasNext()) {
                setItemChecked(iterator.next(), true);
            }
        } else {
            setItemChecked(null, false);
        }
    }

    @Override
    public void setCheckedItemsHashes(Collection<Integer> checkedItems) {
        // Same rule as setCheckedItems, but the hash is stored directly.
        if (checkedItems != null) {
            Iterator<Integer> iterator = checkedItems.iterator();
            if (iterator.hasNext()) {
                checkedItemsHashCodes = iterator.next();
            }
        } else {
            checkedItemsHashCodes = null;
        }
    }

    @Override
    public void addCheckedItems(Collection<DatasourceItem> checkedItems) {
        // Adding means replacing, so the first new item becomes the single checked one.
        setCheckedItems(checkedItems);
    }

    @Override
    public boolean isItemChecked(DatasourceItem item) {
        // Null items are never checked, and distinct items with equal hashCode both count as
        // checked.
        return checkedItemsHashCodes != null && item != null && item.hashCode() == checkedItemsHashCodes;
    }

    @Override
    public int getItemCheckedCount() {
        return checkedItemsHashCodes != null ? 1 : 0;
    }

    @Override
    public void uncheckAllItems() {
        checkedItemsHashCodes = null;
    }

}
