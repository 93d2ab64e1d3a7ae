/*
 * Split-screen gallery presenter that keeps track of which list position the detail pane shows. A
 * click on the position already shown does nothing. Deletions move the tracked position so it
 * stays on the same item. Every data load selects the first item when the list is not empty and
 * hides the detail pane when it is.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.List;

public class GallerySplitScreenPresenter extends AdvancedListPresenterImpl {

    private int NO_POSITION = -1;
    /**
     * Stays in step with deletions and is reset to NO_POSITION by clearItems.
     */
    private int selectedDetailViewPosition = NO_POSITION;

    public GallerySplitScreenPresenter(AdvancedControl control, DatasourceItem parentDatasourceItem,
                                       DataSourceDataProvider dataProvider, DataLoader loader, NewSnappiiRequestor requestor) {
        super(control, parentDatasourceItem, dataProvider, loader, requestor);
    }

    @Override
    public void onItemClick(int position) {
        // A click on the position already shown is ignored, so the detail view is not loaded
        // again.
        if (selectedDetailViewPosition != position) {
            selectedDetailViewPosition = position;
            super.onItemClick(position);
        }
    }

    @Override
    public void deleteItem(int position) {
        // Example: with position 5 shown, deleting 2 moves the tracked position to 4, deleting 5
        // clears it, and deleting 7 leaves it at 5.
        if (selectedDetailViewPosition == position) {
            selectedDetailViewPosition = NO_POSITION;
        } else if (selectedDetailViewPosition > position) {
            selectedDetailViewPosition--;
        }
        super.deleteItem(position);
    }

    @Override
    public void onDataLoaded(List<DatasourceItem> newLoadedItems) {
        super.onDataLoaded(newLoadedItems);

        if (getDataProvider().getCount() > 0) {
            getView().getDetailView().showView();
            // This runs after every load. If a later row was shown, the selection goes back to row
            // 0. If row 0 was already shown, the click is ignored.
            onItemClick(0);
        } else {
            getView().getDetailView().hideView();
            getView().getDetailView().hideLoading();
        }
    }

    @Override
    public void clearItems() {
        super.clearItems();
        selectedDetailViewPosition = NO_POSITION;
        getView().getDetailView().hideView();
    }

    @Override
    public void onScrollChanged(int firstVisible, int lastVisible) {
    }

}
