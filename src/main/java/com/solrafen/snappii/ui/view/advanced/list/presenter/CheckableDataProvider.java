package com.solrafen.snappii.ui.view.advanced.list.presenter;

/**
 * The rows a list shows, by position, and whether each is checked.
 */
public interface CheckableDataProvider<T> {

    /**
     * Valid positions run from zero to getCount() minus one.
     */
    T getItem(int position);

    int getCount();

    boolean isItemChecked(int position);
}
