package com.solrafen.snappii.submit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 5: the Feedback tab's form is checked, then sent to the server, into its data source and by
 * e-mail as the report format the user picks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubmitFormTest {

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
        host.waitFor(() -> host.controlView("submit") != null, "the feedback form");
        ((SEditTextView) host.controlView("name")).setText("Ann Lee");
        ((SEditTextView) host.controlView("email")).setText("ann@example.com");
        host.controlView("submit").performClick();

        AlertDialog format = waitForDialog(host, null);
        format.getListView().setItemChecked(1, true); // PDF
        format.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog answer = waitForDialog(host, format);
        assertTrue(shown(answer).startsWith("Submission "));
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("", ((SEditTextView) host.controlView("name")).getText().toString());

        JsonObject state = state();
        JsonObject external = find(state.getAsJsonArray("submissions"), "kind", "external");
        assertEquals("Ann Lee", external.getAsJsonObject("params").get("name").getAsString());
        JsonObject item = find(state.getAsJsonObject("items").getAsJsonArray("2"), "email", "ann@example.com");
        assertEquals("Ann Lee", item.get("name").getAsString());
        JsonObject mail = find(state.getAsJsonArray("outbox"), "subject", "Form Feedback");
        assertEquals("ann@example.com", mail.get("to").getAsString());
        JsonArray attachments = mail.getAsJsonArray("attachments");
        assertEquals(1, attachments.size());
        assertTrue(attachments.get(0).getAsString().endsWith(".pdf"));
    }

    static AlertDialog waitForDialog(AppHost host, AlertDialog previous) {
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "a dialog");
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String shown(AlertDialog dialog) {
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    static JsonObject state() throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(
                new File(server.getData(), "state.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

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
