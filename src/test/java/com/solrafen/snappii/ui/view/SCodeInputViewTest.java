/*
 * Exercises the scan flow of the first code input on the Codes tab, with the scanner's result
 * preset before each click. First it scans an EAN-13 barcode, checks its text in the result
 * dialog, confirms it, and checks that the input's value holds that text and an image file on
 * disk. Then it scans a QR code from the dialog that shows the kept code. That scan is refused
 * with an alert and leaves the kept value unchanged.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.values.SCodeValue;
import com.xfusion_media.oregon_athletics.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * A barcode input keeps a scanned barcode with a picture drawn of it, and refuses a QR code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SCodeInputViewTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void aBarcodeIsKeptWithItsPictureAndAQRCodeIsRefused() {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.openTab("Codes");
        SCodeInputView input = host.findAll(SCodeInputView.class).get(0);

        // handContents fixes what the next scan returns, so the click below yields this barcode
        // without a camera.
        CaptureActivity.handContents("9780201379624", BarcodeFormat.EAN_13);
        input.performClick();
        host.pump();
        // The dialog can exist before its contents view is set, so the wait checks for both.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.contents_text_view) != null, "the result");
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("9780201379624", ((TextView) result.findViewById(R.id.contents_text_view)).getText().toString());
        // The value is read only after OK is pressed and the looper pumped.
        result.findViewById(R.id.ok).performClick();
        host.pump();
        SCodeValue value = input.getValue();
        assertEquals("9780201379624", value.getTextValue());
        // A non-empty file at the value's path shows that the picture of the barcode was written
        // out.
        assertTrue(new File(value.getPath()).length() > 0);

        CaptureActivity.handContents("http://athletics.example.org/tickets", BarcodeFormat.QR_CODE);
        // With a code already kept, the click opens a dialog showing that code instead of the
        // result dialog, so the wait is for a dialog other than the first.
        input.performClick();
        host.waitFor(() -> ShadowDialog.getLatestDialog() != result, "the kept code");
        ImageView picture = ShadowDialog.getLatestDialog().findViewById(R.id.image_view);
        // The picture is set after the dialog opens, so the test waits for a BitmapDrawable before
        // rescanning.
        host.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable, "the code's picture");
        // Rescanning from this dialog returns the preset QR code, whose format the input refuses.
        ShadowDialog.getLatestDialog().findViewById(R.id.scan).performClick();
        host.pump();
        assertEquals("Bad code format", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // After the refusal, the earlier barcode text is still the input's value.
        assertEquals("9780201379624", input.getValue().getTextValue());
    }
}
