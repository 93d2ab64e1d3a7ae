/*
 * Adds no behaviour yet: each of the nine DetailViewWrapper methods passes its arguments unchanged
 * to the instance given to the constructor and returns its result, so it behaves exactly like that
 * instance.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.ViewGroup;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SBundle;

import java.io.Serializable;
import java.util.Collection;

/**
 * DetailView decorator that delegates every call to the wrapped detail view
 */
public class FavoritesDetailViewWrapper implements DetailViewWrapper {

    private final DetailViewWrapper detailViewWrapper;

    /**
     * The wrapped view must not be null; nothing checks it, so a null one fails on the first
     * forwarded call.
     */
    public FavoritesDetailViewWrapper(DetailViewWrapper detailViewWrapper) {
        this.detailViewWrapper = detailViewWrapper;
    }

    @Override
    public void hideView() {
        detailViewWrapper.hideView();
    }

    @Override
    public void showView() {
        detailViewWrapper.showView();
    }

    @Override
    public void showLoading() {
        detailViewWrapper.showLoading();
    }

    @Override
    public void hideLoading() {
        detailViewWrapper.hideLoading();
    }

    @Override
    public void show(DatasourceItem item) {
        detailViewWrapper.show(item);
    }

    @Override
    public void attach(ViewGroup parent) {
        detailViewWrapper.attach(parent);
    }

    @Override
    public void loadState(Serializable state) {
        detailViewWrapper.loadState(state);
    }

    @Override
    public Serializable getState() {
        // State comes straight from the wrapped view, so it can be restored into either this
        // wrapper or the wrapped view alone.
        return detailViewWrapper.getState();
    }

    @Override
    public void setActivityResults(Collection<SBundle> values) {
        detailViewWrapper.setActivityResults(values);
    }
}
