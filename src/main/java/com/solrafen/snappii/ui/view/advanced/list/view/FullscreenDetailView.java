/*
 * Opens an item's detail as its own form through the application's FormManager instead of managing
 * an inline view, so hiding, showing, loading, attaching, state and activity results do nothing
 * and getState returns null. show builds an SFormValue for the detail form, attaches the item, and
 * pushes the form with the parent control id in its arguments.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.os.Bundle;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;
import java.util.Collection;

public class FullscreenDetailView implements DetailViewWrapper {

    private final UniversalForm detailControl;
    /**
     * Read from detailControl at construction, so detailControl must be non-null when the
     * constructor runs.
     */
    private final String defaultDetailViewControlId;
    private String parentControlId;

    public FullscreenDetailView(UniversalForm detailControl, String parentControlId) {
        this.detailControl = detailControl;
        this.parentControlId = parentControlId;
        this.defaultDetailViewControlId = detailControl.getControlId();
    }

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

    /**
     * @param item Datasource item for detail view
     * @return DefaultDetailViewControlId as default DetailView control id
     */
    public String getDetailViewControlId(DatasourceItem item){
        return defaultDetailViewControlId;
    }

    @Override
    public void attach(ViewGroup parent) {

    }

    @Override
    public void loadState(Serializable state) {

    }

    @Override
    public Serializable getState() {
        return null;
    }

    @Override
    public void setActivityResults(Collection<SBundle> values) {

    }

    @Override
    public void show(DatasourceItem item) {
        if (detailControl != null) {
            SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();
            InterstitialAdSettings interstitialAdSettings = SnappiiApplication.getConfig().getInterstitialAdSettings();
            // The app-wide ad counter goes up once per opened detail, for example from 2 to 3,
            // only when interstitial settings exist and enable ads on detail views.
            if (interstitialAdSettings != null && interstitialAdSettings.isShowAdsOnDetailViews()) {
                int adBoundsCount = snappiiApplication.getAdBoundsCount();
                adBoundsCount++;
                snappiiApplication.setAdBoundsCount(adBoundsCount);
            }

            String detailViewControlId = getDetailViewControlId(item);

            // The form value is keyed by the chosen detail control id and carries the item; the
            // pushed form receives it along with the parent control id under the "parentControlId"
            // key.
            SFormValue formValue = new SFormValue(detailViewControlId);
            formValue.setDatasourceItem(item);

            Bundle args = new Bundle();
            args.putString("parentControlId", parentControlId);

            SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW, args);
        }
    }
}
