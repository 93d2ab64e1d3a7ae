/*
 * Feeds hand-made ActionResult lists to a FormSubmitResultsHandler built for the feedback control
 * of the app's config and records which listener call it makes. The list that handle returns is
 * the one the listener writes to, so calls that come after a dialog is dismissed still show up in
 * it. Each case then reads the newest alert dialog, toast or current form value to see what the
 * user got.
 */
package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.values.SWebViewValue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the user gets after the submit steps of the Feedback form ran: a failed step's
 * error before anything else, the first answer that says something (a message, or a page or
 * address to show), else the form's own thanks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormSubmitResultsHandlerTest {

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
    public void theResultsOfTheSubmitStepsDecideWhatTheUserSees() {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        Control form = SnappiiApplication.getConfig().getControlById("feedback");

        // The blank message counts as saying nothing, so Got it is shown and Later never is;
        // onHandled waits until the dialog is dismissed, which is why heard stays empty until the
        // click and pump.
        List<String> heard = handle(host, form, result(true, "message", " "), result(true, "message", "Got it"),
                result(true, "message", "Later"));
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Got it", String.valueOf(shadowOf(message).getMessage()));
        assertEquals(0, heard.size());
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(Arrays.asList("handled"), heard);

        // A failed step wins over the success message before it: its error is shown and onError is
        // called instead of onHandled.
        assertEquals(Arrays.asList("error"), handle(host, form, result(true, "message", "Got it"),
                result(false, "message", "Refused: no such list")));
        assertEquals("Refused: no such list",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // A status answer has nothing to show, so the form's own thanks appears as a toast.
        assertEquals(Arrays.asList("handled"), handle(host, form, result(true, "status", "OK")));
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());

        // A url answer, here a file on StubServer's port 8765, is put into the form's web item;
        // pump lets that step run before the value is read.
        assertEquals(Arrays.asList("handled"), handle(host, form, result(true, "url", "http://127.0.0.1:8765/files/stadium.png")));
        host.pump();
        SWebViewValue page = (SWebViewValue) SnappiiApplication.getFormManager().getCurrentValue().getValueByControlId("web-item");
        assertEquals("http://127.0.0.1:8765/files/stadium.png", page.getUrl());
    }

    private static List<String> handle(AppHost host, Control form, ActionResult... results) {
        // Cleared so that the latest dialog read afterwards is one this call opened, not one left
        // by an earlier case.
        ShadowAlertDialog.reset();
        final List<String> heard = new ArrayList<>();
        FormSubmitResultsHandler handler = new FormSubmitResultsHandler(host.current(), form, Arrays.asList(results));
        handler.setShowMessages(true);
        handler.setHandleListener(new FormSubmitResultsHandler.HandleListener() {
            @Override
            public void onHandled() {
                heard.add("handled");
            }

            @Override
            public void onError() {
                heard.add("error");
            }
        });
        handler.handle(host.current());
        return heard;
    }

    private static ActionResult result(boolean success, String responseType, String text) {
        ActionResult result = new ActionResult();
        result.setSuccess(success);
        result.setResponseType(responseType);
        result.setResult(text);
        return result;
    }
}
