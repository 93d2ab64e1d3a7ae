/*
 * A custom button bound to a PDF link that swaps its image depending on whether the PDF is already
 * stored locally. createView builds a text or image button from the config and copies its frame
 * and control id. refresh chooses between the value's loaded and not-loaded image URLs and then
 * applies the value again. isLoaded and refresh both read getValue, so a value must be set before
 * either is called.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.ButtonTheme;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.values.SPdfButtonValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class SPDFButtonView extends SCustomButtonView<SPdfButtonValue> implements Refreshable {

    public SPDFButtonView(Context context, ButtonType buttonType) {
        super(context, buttonType);
    }

    public SPDFButtonView(Context context, ButtonType buttonType, ButtonTheme theme, String customFontName) {
        super(context, buttonType, theme, customFontName);
    }

    public boolean isLoaded() {
        FileManager fileManager = new FileManager(SnappiiApplication.getContext());
        // FileManager finds the local file from the PDF URL and the "pdf" type; the result is true
        // only when that file exists.
        File resultFile = fileManager.getFile(getValue().getPdfUrl(), "pdf");
        return resultFile.exists();
    }

    @Override
    public void setValue(SPdfButtonValue value) {
        super.setValue(value);
    }

    public static SPDFButtonView createView(Context context, Control buttonConfig) {
        PDFButton pdfButton = (PDFButton) buttonConfig;
        ControlType type =  pdfButton.getControlType();
        SPDFButtonView buttonView = null;
        // Only text buttons take the theme and custom font; image buttons use the plain
        // constructor, and any other control type throws IllegalArgumentException.
        switch (type) {
            case BUTTON_TEXT: {
                buttonView = new SPDFButtonView(context, ButtonType.TEXT_BUTTON, buttonConfig.getTheme(), buttonConfig.getCustomFontName());
                break;
            }
            case BUTTON_IMAGE: {
                buttonView = new SPDFButtonView(context, ButtonType.IMAGE_BUTTON);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type of control: " + pdfButton.getControlType().toString());
            }
        }

        buttonView.setFrame(pdfButton.getFrame());
        buttonView.setControlId(pdfButton.getControlId());
        buttonView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return buttonView;
    }

    @Override
    public void refresh() {
        // A blank loaded-image URL picks the not-loaded image even when the PDF file exists.
        if (StringUtils.isNotBlank(getValue().getLoadedImageUrl()) && isLoaded()) {
            getValue().setPath(getValue().getLoadedImageUrl());
        } else {
            getValue().setPath(getValue().getNotLoadedImageUrl());
        }
        // Passing the same value in again makes the superclass redraw with the path chosen above.
        setValue(getValue());
    }

}
