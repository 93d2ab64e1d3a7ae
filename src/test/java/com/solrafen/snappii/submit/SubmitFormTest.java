/*
 * Fills the Feedback form's name and email fields, submits it, and steps through the dialogs it
 * opens: the report format choice, then the answer. The first test then reads the stub server's
 * state and expects an external submission, a stored item and a mailed PDF. The second test has
 * the photo control pick a small PNG through the library picker and checks that the stored photo
 * URL serves that image. Each new dialog is told apart from the one before it by identity.
 */
package com.solrafen.snappii.submit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SEditTextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * The Feedback tab's form is checked, then sent to the server, into its data source and by
 * e-mail as the report format the user picks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubmitFormTest {

    /**
     * Started once for the class and shared by both tests.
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
    public void theFeedbackFormGoesToTheServerItsDataSourceAndByEmailAsAPdf() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.waitFor(() -> host.view("submit") != null, "the feedback form");
        ((SEditTextView) host.view("name")).setText("Ann Lee");
        ((SEditTextView) host.view("email")).setText("ann@example.com");
        host.view("submit").performClick();

        // A null previous accepts any showing dialog.
        AlertDialog format = waitForDialog(host, null);
        format.getListView().setItemChecked(1, true); // PDF
        format.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The format dialog can still be the latest, so it is passed in to wait for the next one.
        AlertDialog answer = waitForDialog(host, format);
        assertTrue(shown(answer).startsWith("Submission "));
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // An empty name field shows that the form was cleared after the answer was closed.
        assertEquals("", ((SEditTextView) host.view("name")).getText().toString());

        JsonObject state = server.state();
        // find fails the test with an AssertionError when no element matches.
        JsonObject external = find(state.getAsJsonArray("submissions"), "kind", "external");
        assertEquals("Ann Lee", external.getAsJsonObject("params").get("name").getAsString());
        JsonObject item = find(state.getAsJsonObject("items").getAsJsonArray("2"), "email", "ann@example.com");
        assertEquals("Ann Lee", item.get("name").getAsString());
        JsonObject mail = find(state.getAsJsonArray("outbox"), "subject", "Form Feedback");
        assertEquals("ann@example.com", mail.get("to").getAsString());
        JsonArray attachments = mail.getAsJsonArray("attachments");
        // Exactly one attachment, the PDF picked above.
        assertEquals(1, attachments.size());
        assertTrue(attachments.get(0).getAsString().endsWith(".pdf"));
    }

    @Test
    public void aPhotoChosenForTheFormIsUploadedAndSubmittedAsItsAddress() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.waitFor(() -> host.view("submit") != null, "the feedback form");
        ((SEditTextView) host.view("name")).setText("Dee Moss");
        ((SEditTextView) host.view("email")).setText("dee@example.com");
        // An 8×8 blue PNG on disk stands as the chosen photo.
        File photo = File.createTempFile("photo", ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        host.view("photo").performClick();
        AlertDialog choice = waitForDialog(host, null);
        shadowOf(choice).clickOnItem(1); // Choose from library
        host.pump();
        // The pick intent has no component, so AppHost keeps it among the outside intents; get(0)
        // is the oldest.
        assertEquals(Intent.ACTION_PICK, host.toOtherApps().get(0).getAction());
        // Delivers the picked file's URI to the activity that started the pick.
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        host.view("submit").performClick();
        // The choice dialog is still the latest, so it is passed in to wait for the format dialog.
        AlertDialog format = waitForDialog(host, choice);
        format.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closes the answer dialog with its positive button.
        waitForDialog(host, format).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JsonObject item = find(server.state().getAsJsonObject("items").getAsJsonArray("2"), "email", "dee@example.com");
        String url = item.get("photo").getAsString();
        assertTrue(url, url.startsWith("http://127.0.0.1:8765/"));
        try (InputStream in = new URL(url).openStream()) {
            // The decoded width must be 8, the same as the bitmap written above.
            assertEquals(bitmap.getWidth(), BitmapFactory.decodeStream(in).getWidth());
        }
    }

    /**
     * Polls until the latest alert dialog is non-null, is not the same object as previous, and is
     * showing.
     */
    static AlertDialog waitForDialog(AppHost host, AlertDialog previous) {
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "a dialog");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String shown(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null", so the caller's startsWith fails
        // rather than throwing.
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    /**
     * Scans in order and returns the first object whose key equals the value. A null array counts
     * as empty, so find(outbox, "subject", "Form Feedback") with nothing matching throws an
     * AssertionError naming the key, the value and the array.
     */
    static JsonObject find(JsonArray array, String key, String value) {
        for (int i = 0; array != null && i < array.size(); i++) {
            JsonObject object = array.get(i).getAsJsonObject();
            if (object.has(key) && value.equals(object.get(key).getAsString())) {
                return object;
            }
        }
        throw new AssertionError("No " + key + "=" + value + " in " + array);
    }
}
