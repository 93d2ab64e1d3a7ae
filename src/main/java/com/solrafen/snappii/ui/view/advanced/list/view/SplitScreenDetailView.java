/*
 * Hosts a FormView as the detail pane. attach wraps the form in an overlay layout that has a
 * progress bar, and show binds a DatasourceItem to the form through a new SFormValue. getState and
 * loadState save and restore the form's value and state, keyed by its control id. The progress bar
 * exists only after attach, so showLoading and hideLoading do nothing before then.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.ColorUtils;
import com.solrafen.snappii.values.SFormValue;
import com.xfusion_media.oregon_athletics.R;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

public class SplitScreenDetailView implements DetailViewWrapper {
    private String parentControlId;
    private FormView detailsView;
    private ContentLoadingProgressBar progressBar = null;
    /**
     * Captured once from the form at construction, so it is the default that
     * getDetailViewControlId returns for every item.
     */
    private final String defaultDetailViewControlId;

    public SplitScreenDetailView(FormView formView, String parentControlId) {
        this.detailsView = formView;
        this.parentControlId = parentControlId;
        this.defaultDetailViewControlId = detailsView.getControlId();
    }

    @Override
    public void hideView() {
        detailsView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showView() {
        detailsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {
        if (progressBar != null) {
            progressBar.show();
        }
    }

    @Override
    public void hideLoading() {
        if (progressBar != null) {
            progressBar.hide();
        }
    }

    /**
     * Subclass may override this method to provide detailId
     *
     * @return controlId of detail view to be shown
     */
    public String getDetailViewControlId(DatasourceItem item) {
        return defaultDetailViewControlId;
    }

    @Override
    public void attach(ViewGroup parent) {
        // Inflated with no parent; the overlay root is added to the given parent at the end of
        // attach.
        final FrameLayout root = (FrameLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_progress_overlay, null, false);

        int color = SnappiiApplication.getAppTheme().getBackgroundColor();
        color = ColorUtils.adjustAlpha(color, 0.33f);
        root.setBackgroundColor(color);


        // Index 0 places the form beneath the overlay's own children, so the progress bar from the
        // layout draws on top of it.
        root.addView(detailsView, 0);

        progressBar = (ContentLoadingProgressBar) root.findViewById(R.id.content_progress_bar);
        // Starts hidden, and showLoading reveals it later.
        progressBar.hide();

        parent.addView(root);
    }

    @Override
    public void loadState(Serializable state) {
        if (state instanceof State) {
            final State galleryState = (State) state;
            // State is applied only if it was saved under the form's current control id. A state
            // saved for a different detail form is ignored.
            if (galleryState.galleryDetailsStates.containsKey(this.detailsView.getControlId())) {
                // The saved value is set before the form's own state is loaded. A null value
                // leaves the form's current value in place.
                if (galleryState.detailsViewValue != null) {
                    this.detailsView.setValue(galleryState.detailsViewValue);
                }
                this.detailsView.loadState(galleryState.galleryDetailsStates.get(this.detailsView.getControlId()));
            }
        }
    }

    @Override
    public Serializable getState() {
        final State result = new State();
        result.detailsViewValue = this.detailsView.getValue();
        // Holds a single entry, under the form's current control id.
        result.galleryDetailsStates.put(this.detailsView.getControlId(), this.detailsView.getState());
        return result;
    }

    @Override
    public void setActivityResults(Collection<SBundle> values) {
        this.detailsView.sendActivityResults(values);
    }

    @Override
    public void show(DatasourceItem item) {
        if (detailsView != null) {
            detailsView.setParentControlId(parentControlId);
            // A subclass can pick a different form per item. By default this is the id captured at
            // construction.
            final String detailsControlId = getDetailViewControlId(item);
            // A fresh value is built on every call and carries only the new item.
            SFormValue detailsValue = new SFormValue(detailsControlId);
            detailsValue.setDatasourceItem(item);
            detailsView.setValue(detailsValue);
            detailsView.requestLayout();
        }
    }

    public static class State implements Serializable {
        /**
         * Filled from the form's value in getState. loadState skips setValue while it is null.
         */
        SFormValue detailsViewValue = null;
        HashMap<String, Serializable> galleryDetailsStates = new HashMap<>();
    }
}
