/*
 * Opens the form for the given control id on top of the form stack. execute builds a new form
 * value, gives it an empty item when there is a source form value (a child of the source item if
 * it has one), adds the source form value to it, raises the app's ad counter for plain button
 * views when the ad settings ask for it, and then pushes the result to the FormManager with
 * default navigation.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;

public class SFormButtonClick implements Executor {

    private String controlId;

    private SFormValue formValue;
    private static final String TAG = SFormButtonClick.class.getSimpleName();

    public SFormButtonClick(String controlId, SFormValue formValue) {
        this.controlId = controlId;
        this.formValue = formValue;
    }

    protected String getControlId() {
        return controlId;
    }

    protected SFormValue getFormValue() {
        return formValue;
    }


    @Override
    public void execute() {
        FormManager.NavigationAction action;
        action = FormManager.NavigationAction.DEFAULT;

        // The new value is keyed by the target control; without a source form value it gets no
        // item at all.
        SFormValue value = new SFormValue(controlId);
        if (this.formValue != null) {
            if (this.formValue.getDatasourceItem() != null) {
                // The empty child is created with a null data source id and is linked to the
                // source item.
                value.setDatasourceItem(DatasourceItem.createEmptyChild(formValue.getDatasourceItem(), null));
            } else {
                value.setDatasourceItem(DatasourceItem.createEmpty());
            }
        }
        // The source form value is added even when it is null.
        value.addControlValue(formValue);

        Control control = SnappiiApplication.getConfig().getControlById(getControlId());
        // getControlById must find the control here, since its result is dereferenced. Only
        // controls that are neither forms nor containers count toward ads; for example, a count of
        // 2 becomes 3 when ads on custom button views are enabled.
        if (!(control instanceof UniversalForm) && !control.isControlContainer()) {
            InterstitialAdSettings adSettings = SnappiiApplication.getConfig().getInterstitialAdSettings();
            if (adSettings != null && adSettings.isShowAdsOnCustomButtonViews()) {
                int adBoundsCount = SnappiiApplication.getInstance().getAdBoundsCount();
                adBoundsCount++;
                SnappiiApplication.getInstance().setAdBoundsCount(adBoundsCount);
            }
        }

        SnappiiApplication.getFormManager().pushForm(value, action);
    }

}
