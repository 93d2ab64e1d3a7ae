/*
 * Null-object detail view whose every method does nothing, for list screens that have no detail
 * pane. Callers can then use the detail view without checking whether one exists.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.ViewGroup;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SBundle;

import java.io.Serializable;
import java.util.Collection;

public class NoDetailView implements DetailViewWrapper {
    @Override
    public void hideView() {

    }

    @Override
    public void showView() {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void show(DatasourceItem item) {

    }

    @Override
    public void attach(ViewGroup parent) {

    }

    @Override
    public void loadState(Serializable state) {

    }

    @Override
    public Serializable getState() {
        // With no detail view, saved state is null, so SAdvancedGallerySplitScreen.getState also
        // returns null when built with this wrapper.
        return null;
    }

    @Override
    public void setActivityResults(Collection<SBundle> values) {

    }
}
