/*
 * Reads the content of the server's first QR code through a command, launches the app, opens the
 * Codes tab and starts a scan. That content is handed to CaptureActivity as a QR scan. The test
 * then checks the coupon screen, the redeem flow, the counts the server keeps for the coupon, and
 * the coupon's entry in the scan history.
 */
package com.solrafen.snappii.ui.view.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The scanner offers the app's codes; a scanned coupon is counted on the server, shows
 * what it gives and is redeemed; the scan stays in the history with its coupon.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SQRScannerViewTest {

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
    public void aScannedCouponIsRedeemedAndRemembered() throws Exception {
        // The first entry of the command's qrCodes array holds the content that the scan must
        // yield.
        String coupon = new JSONObject(StubServer.command("cmd", "getQRCodes")).getJSONArray("qrCodes")
                .getJSONObject(0).getString("content");
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.openTab("Codes");
        host.clickText("Scan a code");
        // Waits until the scanner screen lists the app's codes.
        host.waitForText("10% off after three games");

        // Handed over before Scan is clicked, so the capture returns this content as a QR code.
        CaptureActivity.handContents(coupon, BarcodeFormat.QR_CODE);
        host.clickText("Scan");
        host.pump();
        host.waitForText("Redeem Coupon");
        assertNotNull(host.withText("COUPON"));
        // A single TextView must hold the title, a newline and the description; surrounding blank
        // space is ignored by the trim.
        assertTrue(host.findAll(android.widget.TextView.class).stream().anyMatch(text -> text.getText().toString().trim()
                .equals("Free soda with a slice\nShow this coupon at Monroe Street Pizza for a free soda with any slice.")));

        host.clickText("Redeem Coupon");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The redeem confirmation is shown only after its dialog was confirmed.
        host.waitForText("You have redeemed this coupon!");
        JSONObject state = new org.json.JSONObject(server.state().toString()).getJSONObject("coupons");
        // The first key in coupons is taken; with one coupon scanned, it is this coupon.
        JSONObject counted = state.getJSONObject(state.keys().next());
        // Exactly one scan was counted, and the coupon is marked redeemed.
        assertEquals(1, counted.getInt("scanCount"));
        assertTrue(counted.getBoolean("redeemed"));

        host.current().onBackPressed();
        host.pump();
        // Going back to the scanner screen opens the history, where the scan is listed with its
        // coupon.
        host.clickText("Codes I Scanned");
        assertNotNull(host.waitForText("Free soda with a slice"));
        assertNotNull(host.withText("COUPON"));
    }
}
