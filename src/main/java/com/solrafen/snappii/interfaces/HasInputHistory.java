package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.adapters.FilteredItemsAdapterBase;

import java.util.List;

/**
 * Implemented by input views that can offer the values entered before.
 */
public interface HasInputHistory {

    void setHistoryEnabled(boolean isHistoryEnabled);

    boolean isHistoryEnabled();

    /**
     * Sets the adapter that holds the history items.
     */
    void setHistoryAdapter(FilteredItemsAdapterBase adapter);

    /**
     * @return all history items, unfiltered
     */
    List<String> getHistoryItems();

    /**
     * Adds an item at the top of the history.
     */
    void addHistoryItem(String itemValue);

    /**
     * The position counts in the history list, whose top holds the most recently added item.
     */
    void removeHistoryItem(int itemPosition);

    /**
     * @return the value currently entered, which is what gets added to the history
     */
    String getCurrentValue();
}
