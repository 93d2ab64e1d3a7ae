/*
 * A custom button that lets the user pick a PDF from another app and then opens it in a PDF form
 * screen. createView builds a text or image button from the config. When onActivityResult gets a
 * result for this control id with RESULT_OK and the "chooseFromAnotherApp" type, openForm turns
 * the returned URI into a file path in a task. navigateToForm then pushes a form holding an
 * SPdfFormValue for that path. The flow depends on the launching screen passing results on with
 * this button's control id.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ButtonTheme;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.utils.ResolveFileContentTask;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;

import org.apache.commons.lang3.StringUtils;

public class SPdfFormButtonView extends  SCustomButtonView {

    public SPdfFormButtonView(Context context, ButtonType buttonType) {
        super(context, buttonType);
    }

    public SPdfFormButtonView(Context context, ButtonType buttonType, ButtonTheme theme, String customFontName) {
        super(context, buttonType, theme, customFontName);
    }

    public static SPdfFormButtonView createView(Context context, Control buttonConfig) {
        ControlType type =  buttonConfig.getControlType();
        SPdfFormButtonView buttonView = null;
        switch (type) {
            case BUTTON_TEXT: {
                // Only text buttons take the theme and custom font; any control type other than
                // text or image throws IllegalArgumentException.
                buttonView = new SPdfFormButtonView(context, ButtonType.TEXT_BUTTON, buttonConfig.getTheme(), buttonConfig.getCustomFontName());
                break;
            }
            case BUTTON_IMAGE: {
                buttonView = new SPdfFormButtonView(context, ButtonType.IMAGE_BUTTON);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type of control: " + buttonConfig.getControlType().toString());
            }
        }

        buttonView.setFrame(buttonConfig.getFrame());
        buttonView.setControlId(buttonConfig.getControlId());
        buttonView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return buttonView;
    }


    @Override
    public boolean onActivityResult(SBundle bundle) {
        boolean result = false;
        // Results for other controls are ignored and return false.
        if (bundle.getControlId().equals(getControlId())) {
            try {
                switch (bundle.getResultCode()) {
                    case Activity.RESULT_OK: {
                        String activityResultType = bundle.getBundle().getString("activityResultType");
                        // A RESULT_OK with any other result type, and any other result code, does
                        // nothing.
                        if ("chooseFromAnotherApp".equals(activityResultType)) {
                            openForm(bundle.getData());
                        }
                        break;
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                // The method returns true only when handling threw; a normal result returns false.
                result = true;
            }
        }
        return result;
    }

    private void openForm(Intent data) {

        // Navigation waits for the task to deliver the resolved path in onPostExecute.
        ResolveFileContentTask task = new ResolveFileContentTask(getContext()) {
            @Override
            protected void onPostExecute(String filePath) {
                super.onPostExecute(filePath);
                navigateToForm(filePath);
            }
        };
        task.execute(data.getData());
    }

    private void navigateToForm(String filePath) {
        Control control = SnappiiApplication.getConfig().getControlById(getControlId());
        // The form settings are looked up in the configuration by this button's own control id.
        PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(control);

        SPdfFormValue pdfForm = new SPdfFormValue();
        pdfForm.setControlId(pdfFormControl.getControlId());

        Uri pathUri = Uri.parse(filePath);
        String pathWithScheme = filePath;
        if (StringUtils.isEmpty(pathUri.getScheme())) {
            pathWithScheme = "file://" + filePath;
        }
        pdfForm.setPath(pathWithScheme);

        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(pdfForm);

        Bundle bundle = new Bundle();
        // Stores this button's id under "parentControlId" in the bundle sent with the navigation.
        bundle.putString("parentControlId", getControlId());
        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.DEFAULT, bundle);
    }
}
