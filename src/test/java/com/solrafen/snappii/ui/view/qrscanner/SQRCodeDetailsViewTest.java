/*
 * Walks the Codes tab: it scans coupons whose codes come from the stub server, and it shows and
 * shares the app's own code. Each scan hands a code over through the capture activity, clicks the
 * button that starts the scan and then pumps. The shows helper checks the screen by searching
 * every TextView for a substring. The coupon test tracks the scanned and still-needed counts
 * across four scans, including one of a different coupon. The share test checks the e-mail
 * chooser, then decodes the drawn image with zxing's QRCodeReader to confirm it holds the URL.
 */
package com.solrafen.snappii.ui.view.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.values.SScannerDetailValue;
import com.xfusion_media.oregon_athletics.R;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The details of a code: a coupon shows its count until it has been scanned enough times, a rescan
 * must read the same coupon, and an unlocked coupon shows what it gives; the app's own code is
 * drawn and shared by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SQRCodeDetailsViewTest {

    /**
     * Started once before the first test and closed after the last, so both tests share it.
     */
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
    public void aCouponUnlocksAfterItsScans() throws Exception {
        // The codes are read from the stub server's answer to getQRCodes; entry 0 is the free soda
        // coupon and entry 1 is the one needing three games.
        JSONArray codes = new org.json.JSONObject(StubServer.command("cmd", "getQRCodes")).getJSONArray("qrCodes");
        String freeSoda = codes.getJSONObject(0).getString("content");
        String threeGames = codes.getJSONObject(1).getString("content");
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.openTab("Codes");
        host.clickText("Scan a code");
        host.waitForText("Scan");
        scan(host, "Scan", threeGames);
        host.waitForText("Scan QR Code Image");
        // After one scan, 1 counted and 2 still needed makes three scans in all to unlock the
        // coupon.
        assertTrue(shows(host, "Number of times you have scanned the coupon: 1"));
        assertTrue(shows(host, "Number of scans needed to unlock: 2"));

        // A rescan that reads a different coupon is answered with a "Coupon" dialog and leaves the
        // count unchanged.
        scan(host, "Scan QR Code Image", freeSoda);
        assertEquals("Coupon", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertTrue(shows(host, "Number of scans needed to unlock: 2"));

        scan(host, "Scan QR Code Image", threeGames);
        // The count updates asynchronously, hence the wait; the next scan of the same code unlocks
        // the coupon and shows its reward.
        host.waitFor(() -> shows(host, "Number of scans needed to unlock: 1"), "the second scan");
        scan(host, "Scan QR Code Image", threeGames);
        host.waitForText("Redeem Coupon");
        assertTrue(shows(host, "10% off after three games"));
        assertTrue(shows(host, "Location: Beaver Sports Shop"));

        // The same screen given another coupon shows that one, not the one it showed before
        SScannerDetailValue other = new SScannerDetailValue("scanner-detail");
        other.setContent(freeSoda);
        // Setting a new value on the screen that already shows the unlocked coupon must switch its
        // text to the other coupon.
        host.findAll(SQRCodeDetailsView.class).get(0).setValue(other);
        host.waitFor(() -> shows(host, "Free soda with a slice"), "the other coupon");
    }

    @Test
    public void theAppsOwnCodeIsDrawnAndSharedByEmail() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.openTab("Codes");
        host.clickText("Our QR code");
        host.waitForText("http://athletics.example.org/tickets");
        // The code's type is shown as "URL" next to its content.
        assertTrue(host.withText("URL") != null);

        host.clickText("Share by Email");
        // The first intent sent to other apps is a chooser, which carries the actual send intent
        // in its EXTRA_INTENT extra.
        Intent chooser = host.toOtherApps().get(0);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Download this QR code: http://chart.apis.google.com/chart?cht=qr&chs=500x500&chld=L&choe=UTF-8"
                + "&chl=http%3A%2F%2Fathletics.example.org%2Ftickets", mail.getStringExtra(Intent.EXTRA_TEXT));

        host.clickText("Show QR Code Image");
        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.image);
        host.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, "the QR code's picture");
        Bitmap picture = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The bitmap is copied into ARGB ints so that zxing can binarize it and decode the text
        // back.
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        assertEquals("http://athletics.example.org/tickets", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)))).getText());
    }

    private static void scan(AppHost host, String button, String code) {
        // The code is handed over before the click, so it is already in place when the scan that
        // the click starts reads it.
        CaptureActivity.handContents(code, BarcodeFormat.QR_CODE);
        host.clickText(button);
        // Pumping lets the scan's result reach the screen before the caller checks it.
        host.pump();
    }

    private static boolean shows(AppHost host, String line) {
        // Matches a substring, so a line is found even when it sits inside longer text.
        return host.findAll(TextView.class).stream().anyMatch(text -> text.getText().toString().contains(line));
    }
}
