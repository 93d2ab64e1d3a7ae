package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.QRCodeButton;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SScannerDetailValue;

/**
 * Opens the QR detail screen for the button's fixed QR content, the same screen a scan leads to.
 * The context is not needed: the screen is opened through the form manager.
 */
public class QrCodeButtonListener implements Executor {

    private final QRCodeButton button;

    public QrCodeButtonListener(Context context, QRCodeButton button) {
        this.button = button;
    }

    @Override
    public void execute() {
        // Nothing is scanned here. The button's fixed content is wrapped as if it were a scan
        // result.
        SScannerDetailValue value = new SScannerDetailValue();
        // The detail screen reads its value under this fixed id, as after a scan.
        value.setControlId("scanner-detail");
        value.setContent(button.getQrCodeContent());

        // The pushed form carries the button's control id and holds only the detail value.
        SFormValue formValue = new SFormValue(button.getControlId());
        formValue.addControlValue(value);
        SnappiiApplication.getFormManager().pushForm(formValue);
    }
}
