/*
 * Shows a datasource list whose rows can be checked and keeps the checked selection as an
 * STableSelectionValue held by a TableSelectionPresenter. createView builds and initialises the
 * view, and init and setDataProvider then set up the toolbar and adapter, with extra select-all
 * behaviour only in MULTIPLE selection mode. Row checks and setValue notify the view listener when
 * it wants events. Row checks and select-all also notify an optional user input listener.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.snappii.ui.view.advanced.list.presenter.TableSelectionPresenter;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

public final class STableSelectionView extends SAdvancedListView implements SCanBeChanged {

    /**
     * Optional. It stays null until setUserInputListener is called, and fireUserInput skips it
     * while it is null.
     */
    private UserInputListener userInputListener;

    public STableSelectionView(Context context) {
        super(context);
    }

    @Override
    protected void init(AdvancedControl control, AdvancedListPresenter presenter, DetailViewWrapper detailView) {
        // initToolbar reads getAdvancedControl, so it runs after the base init that receives the
        // control.
        super.init(control, presenter, detailView);
        initToolbar();
        // The sub view scrolls its own content, which fits with needAdjustHeight returning false.
        getSubView().setInnerScrollEnabled(true);
    }

    private void initToolbar() {
        TableSelectionControl control = (TableSelectionControl) getAdvancedControl();
        // Only MULTIPLE mode switches the toolbar to the select-all mode. Any other selection mode
        // leaves the toolbar mode as it was.
        if (control.getSelectionMode() == TableSelectionControl.SelectionMode.MULTIPLE) {
            getToolbar().setMode(ToolbarViewWrapper.MODE_SELECT_ALL_SHOW);
        }
    }

    @Override
    public void onDataLoaded(List<DatasourceItem> newLoadedItems) {
        super.onDataLoaded(newLoadedItems);
        // After the base class handles the new items, the presenter is handed its own current
        // value again, so it gets the selection once more with the new items loaded.
        STableSelectionValue value = getValue();
        getPresenter().setValue(value);
    }

    public static STableSelectionView createView(Context context, TableSelectionControl control,
                                                 TableSelectionPresenter presenter,
                                                 DetailViewWrapper detailView) {
        // createView is the construction path that guarantees init runs right after the
        // constructor, with a TableSelectionPresenter.
        STableSelectionView sTableSelectionView = new STableSelectionView(context);
        sTableSelectionView.init(control, presenter, detailView);
        sTableSelectionView.setItemEditView(new ItemEditView() {
            @Override
            public void add(DatasourceItem item, DatasourceItem parentItem) {

            }

            @Override
            public void edit(DatasourceItem item, DatasourceItem parentItem) {

            }
        });
        return sTableSelectionView;
    }

    @Override
    public void setDataProvider(CheckableDataProvider<DatasourceItem> dataProvider) {
        super.setDataProvider(dataProvider);
        // Selection setup runs again each time a provider is set.
        setupSelectionMode();
    }

    private void setupSelectionMode() {
        TableSelectionControl.SelectionMode selectionMode = getTableSelectionControl().getSelectionMode();
        if (selectionMode == TableSelectionControl.SelectionMode.MULTIPLE) {
            // Select-all observation is registered only in MULTIPLE mode, but every mode gets
            // transparent cell selection.
            registerSelectAllObserver();
        }
        getAdapter().setCellViewState(CellViewState.TRANSPARENT_SELECTION);
    }

    @Override
    public STableSelectionValue getValue() {
        return getPresenter().getValue();
    }

    @Override
    public void setValue(SValue value) {
        // Any other SValue type throws ClassCastException here.
        STableSelectionValue tableInputValue = (STableSelectionValue) value;
        getPresenter().setValue(tableInputValue);
        // Setting the value from code notifies the view listener but never the user input
        // listener.
        if (getsViewListener().wantReceive()) {
            getsViewListener().onValueChanged(this);
        }
    }

    @Override
    public void onItemCheck(int position, boolean checked) {
        // Base handling runs first. Then the view listener (if it wants events) and the user input
        // listener are told, in that order.
        super.onItemCheck(position, checked);
        if (getsViewListener().wantReceive()) {
            getsViewListener().onValueChanged(this);
        }
        fireUserInput();
    }

    @Override
    protected boolean needAdjustHeight() {
        // The height is not adjusted for this view. The sub view scrolls inside instead, as
        // enabled in init.
        return false;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    @Override
    protected TableSelectionPresenter getPresenter() {
        // The cast holds as long as init was given a TableSelectionPresenter, which createView
        // ensures.
        return (TableSelectionPresenter) super.getPresenter();
    }

    @Override
    public void onSelectAll(boolean isSelect) {
        // Here the user input listener hears about select-all before the base class processes it,
        // unlike onItemCheck, where it is told last.
        fireUserInput();
        super.onSelectAll(isSelect);
    }

    private void fireUserInput() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    private TableSelectionControl getTableSelectionControl() {
        return (TableSelectionControl) getAdvancedControl();
    }
}
