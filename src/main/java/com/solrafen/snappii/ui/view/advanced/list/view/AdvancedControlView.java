/*
 * Declares what an advanced list view offers its presenter: loading and error display, redraws of
 * the whole list, one position or a range, toolbar mode, messages, sharing, PDF display and email,
 * and access to the detail and edit views.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.advanced.list.presenter.CheckableDataProvider;

import java.io.File;
import java.util.List;

public interface AdvancedControlView {

    void showLoading();

    void hideLoading();

    void showDataLoadingError(Exception e);

    void setDataProvider(CheckableDataProvider<DatasourceItem> dataProvider);

    /**
     * TableSelectionPresenterImpl calls this after replacing checked hashes, so every row redraws
     * with its new check state.
     */
    void dataInvalidated();

    void itemChanged(int position);

    void itemRangeChanged(int start, int count);

    void onSearchStarted();

    DetailViewWrapper getDetailView();

    ItemEditView getEditView();

    void setToolbarMode(int mode);

    void onItemRemoved(int position, DatasourceItem item);

    void showToast(String warningDeleteNotAuthorised);

    void onCloseShare();

    void showError(Throwable error);

    void showShareDialog(CharSequence[] variants);

    void showMessage(String message);

    void showPdf(File pdfFile);

    void openEmailClient(File fullPdfName, List<String> emails);

    void onDataLoaded(List<DatasourceItem> items);

}
