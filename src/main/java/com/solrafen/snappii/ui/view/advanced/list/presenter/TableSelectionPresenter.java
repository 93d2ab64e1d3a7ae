package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.values.STableSelectionValue;

/**
 * Presenter of a table selection input, whose checked rows are the input's value.
 */
public interface TableSelectionPresenter extends AdvancedListPresenter {

    /**
     * The value's rows are the checked rows, and getValue reads them back.
     */
    void setValue(STableSelectionValue value);

    STableSelectionValue getValue();
}
