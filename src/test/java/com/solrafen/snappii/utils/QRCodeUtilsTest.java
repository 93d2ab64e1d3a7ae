/*
 * Checks QRCodeUtils against a coupon code taken from the stub server and against literal strings
 * of other kinds. One stub server runs for the whole class. The app is launched to its tab screen
 * before the first coupon check. The coupon must then pass `isCoupon` and give its id. Copies with
 * a changed ending or a different host must fail. Plain texts are typed by their scheme or prefix,
 * and `toString` must still render odd inputs.
 */
package com.solrafen.snappii.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

/**
 * What a scanned code is: a coupon only when it is the app's server address with a payload the
 * server sealed for a coupon scan, whose id it gives; otherwise a kind read from its text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeUtilsTest {

    /**
     * Shared by every test in the class: started once before the first and closed once after the
     * last.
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
    public void couponsAreDecodedAndOtherCodesAreTyped() throws Exception {
        // Takes the second entry (index 1) of the server's `qrCodes` list; the id assertion below
        // expects it to be "2".
        String coupon = new JSONObject(StubServer.command("cmd", "getQRCodes")).getJSONArray("qrCodes")
                .getJSONObject(1).getString("content");
        AppHost.launch().waitForActivity(TabBottomAppActivity.class);

        assertTrue(QRCodeUtils.isCoupon(coupon));
        assertEquals("2", QRCodeUtils.getQRCodeIdFromUrl(coupon));

        // The text after "request=", whose 8 characters the +8 skips; it is reused below under a
        // foreign host.
        String payload = coupon.substring(coupon.indexOf("request=") + 8);
        // Keeps the length but replaces the last three characters with "A" (or "B" when the code
        // ends in "A") plus "xx"; for example an ending "Q9z" becomes "Axx". `isCoupon` must then
        // reject it, and `getQRCodeIdFromUrl` must give null, not an id.
        String tampered = coupon.substring(0, coupon.length() - 3) + (coupon.endsWith("A") ? "B" : "A") + "xx";
        assertFalse(QRCodeUtils.isCoupon(tampered));
        assertNull(QRCodeUtils.getQRCodeIdFromUrl(tampered));
        // The same payload under another host is rejected, so both the address and the payload
        // count toward being a coupon.
        assertFalse(QRCodeUtils.isCoupon("http://shop.example.org/?request=" + payload));

        assertEquals(QRCodeUtils.QRCodeType.PHONE, QRCodeUtils.getType("tel:+15415550100"));
        // A YouTube link is expected as YOUTUBE, not as the more general URL type.
        assertEquals(QRCodeUtils.QRCodeType.YOUTUBE, QRCodeUtils.getType("http://www.youtube.com/watch?v=abc"));
        // An upper-case scheme still counts as a URL, so the scheme check ignores case.
        assertEquals(QRCodeUtils.QRCodeType.URL, QRCodeUtils.getType("HTTPS://athletics.example.org"));
        assertEquals(QRCodeUtils.QRCodeType.GEO, QRCodeUtils.getType("geo:44.5595,-123.2815"));
        assertEquals(QRCodeUtils.QRCodeType.EVENT, QRCodeUtils.getType("BEGIN:VEVENT\nSUMMARY:Game\nEND:VEVENT"));
        assertEquals(QRCodeUtils.QRCodeType.CONTACT, QRCodeUtils.getType("MECARD:N:Benny Beaver;TEL:5415550100;;"));
        assertEquals(QRCodeUtils.QRCodeType.EMAIL, QRCodeUtils.getType("mailto:tickets@example.com"));
        assertEquals(QRCodeUtils.QRCodeType.TEXT, QRCodeUtils.getType("Go Beavers!"));

        // An event without an end and a text that only starts like a geo code are still shown.
        assertTrue(QRCodeUtils.toString("BEGIN:VEVENT\nSUMMARY:Game\nDTSTART:20240105T093000Z\nEND:VEVENT").contains("Game"));
        assertTrue(QRCodeUtils.toString("geocaching at Reser").contains("geocaching at Reser"));
    }
}
