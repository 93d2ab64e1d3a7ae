/*
 * Forwards every AdvancedControlView call to a view that can be swapped or cleared at run time, so
 * the presenter can keep one stable view reference across attach and detach. Void calls made while
 * no view is set are dropped silently. The two getters that must return something fall back to
 * placeholder objects instead, so callers can chain calls on them without null checks. The
 * presenter sets the target when a view attaches and clears it with null when the view detaches.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.snappii.ui.view.advanced.list.view.DetailViewWrapper;
import com.solrafen.snappii.ui.view.advanced.list.view.ItemEditView;
import com.solrafen.snappii.ui.view.advanced.list.view.NoDetailView;

import java.io.File;
import java.util.List;

class AdvancedControlViewWrapper implements AdvancedControlView {

    /**
     * Null whenever no view is attached; each forwarding method reads it on every call rather than
     * caching it, so a detach takes effect on the very next call.
     */
    private AdvancedControlView wrappedView;

    /**
     * Accepts null to detach; asynchronous results delivered after that are discarded by the null
     * checks below.
     */
    public void setView(AdvancedControlView wrappedView) {
        this.wrappedView = wrappedView;
    }

    public AdvancedControlView getWrappedView() {
        return wrappedView;
    }

    @Override
    public void onDataLoaded(List<DatasourceItem> newLoadedItems) {
        if (wrappedView != null) {
            wrappedView.onDataLoaded(newLoadedItems);
        }
    }

    @Override
    public void showDataLoadingError(Exception e) {
        if (wrappedView != null) {
            wrappedView.showDataLoadingError(e);
        }
    }

    @Override
    public void showLoading() {
        if (wrappedView != null) {
            wrappedView.showLoading();
        }
    }

    @Override
    public void onSearchStarted() {
        if (wrappedView != null) {
            wrappedView.onSearchStarted();
        }
    }

    @Override
    public void showPdf(File file) {
        if (wrappedView != null) {
            wrappedView.showPdf(file);
        }
    }

    @Override
    public void openEmailClient(File file, List<String> additionalAttaches) {
        if (wrappedView != null) {
            wrappedView.openEmailClient(file, additionalAttaches);
        }
    }

    @Override
    public void showError(Throwable throwable) {
        if (wrappedView != null) {
            wrappedView.showError(throwable);
        }
    }

    @Override
    public void hideLoading() {
        if (wrappedView != null) {
            wrappedView.hideLoading();
        }

    }

    @Override
    public void showMessage(String message) {
        if (wrappedView != null) {
            wrappedView.showMessage(message);
        }

    }

    @Override
    public void showToast(String message) {
        if (wrappedView != null) {
            wrappedView.showToast(message);
        }
    }

    @Override
    public void onItemRemoved(int position, DatasourceItem item) {
        if (wrappedView != null) {
            wrappedView.onItemRemoved(position, item);
        }
    }

    @Override
    public void itemChanged(int position) {
        if (wrappedView != null) {
            wrappedView.itemChanged(position);
        }
    }

    @Override
    public void itemRangeChanged(int start, int finish) {
        if (wrappedView != null) {
            wrappedView.itemRangeChanged(start, finish);
        }
    }

    @Override
    public void dataInvalidated() {
        if (wrappedView != null) {
            wrappedView.dataInvalidated();
        }
    }

    /**
     * Without a view, a new NoDetailView is built on each call, so a showLoading and a later
     * hideLoading made while detached reach two separate placeholder instances.
     */
    @Override
    public DetailViewWrapper getDetailView() {
        return wrappedView != null ? wrappedView.getDetailView() : new NoDetailView();
    }

    @Override
    public ItemEditView getEditView() {
        // The fallback edit view ignores both add and edit, so addItem and editItem on the
        // presenter have no visible effect while no view is attached.
        return wrappedView != null ? wrappedView.getEditView() : new ItemEditView() {
            @Override
            public void add(DatasourceItem datasourceItem, DatasourceItem parentDatasourceItem) {

            }

            @Override
            public void edit(DatasourceItem datasourceItem, DatasourceItem parentDatasourceItem) {

            }
        };
    }

    @Override
    public void setDataProvider(CheckableDataProvider<DatasourceItem> dataProvider) {
        if (wrappedView != null) {
            wrappedView.setDataProvider(dataProvider);
        }
    }

    @Override
    public void setToolbarMode(int mode) {
        if (wrappedView != null) {
            wrappedView.setToolbarMode(mode);
        }
    }

    @Override
    public void showShareDialog(CharSequence[] items) {
        if (wrappedView != null) {
            wrappedView.showShareDialog(items);
        }
    }

    @Override
    public void onCloseShare() {
        if (wrappedView != null) {
            wrappedView.onCloseShare();
        }
    }
}
