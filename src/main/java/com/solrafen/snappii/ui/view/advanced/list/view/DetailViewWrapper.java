/*
 * Contract for an advanced list's detail view: show or hide it and its loading state, display an
 * item, attach into a parent, and save or restore state as Serializable.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.ViewGroup;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SBundle;

import java.io.Serializable;
import java.util.Collection;

public interface DetailViewWrapper {

    void hideView();

    void showView();

    void showLoading();

    void hideLoading();

    void show(DatasourceItem item);

    void attach(ViewGroup parent);

    void loadState(Serializable state);

    Serializable getState();

    void setActivityResults(Collection<SBundle> values);

}
