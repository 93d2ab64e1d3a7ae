package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.ui.view.advanced.list.view.AdvancedControlView;

/**
 * What an advanced list view asks of its presenter: loading and paging the data source's items,
 * item clicks and checks, add, edit and delete, search, and sharing checked items.
 */
public interface AdvancedListPresenter extends DataSourceInvalidateListener {

    /**
     * The view the presenter reports to. Each attach replaces it, and detachView drops it.
     */
    void attachView(AdvancedControlView view);

    void detachView();

    void loadData();

    /**
     * Positions are indexes into the list as it is currently shown.
     */
    void onItemClick(int position);

    void onItemCheck(int position, boolean checked);

    void addItem();

    void editItem(int position);

    void deleteItem(int position);

    void clearItems();

    void onShareClicked();

    void share(String shareType);

    void search(String searchText);

    void selectAll(boolean isSelectAllMode);

    /**
     * Positions of the first and last visible rows after a scroll.
     */
    void onScrollChanged(int firstVisible, int lastVisible);

    void syncSelectAllButtonState();

    /**
     * Share mode ends with onCloseShare.
     */
    void enableShareMode();

    void onCloseShare();
}
