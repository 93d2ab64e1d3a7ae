/*
 * Drives the push flow end to end under Robolectric against a stub server started once for the
 * class. Each test grants the receive permission, launches the app and waits for its main tab
 * activity before sending push-service broadcasts. The first test checks the registration record
 * on the server, that a second push leaves a single notification with its own text, and that
 * tapping it opens a view whose link starts a browser intent. The second checks that a "null"
 * token is not stored and that a push without an id raises no notification.
 */
package com.solrafen.snappii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.xfusion_media.oregon_athletics.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app registers for pushes at start; the push service's REGISTRATION intent brings a
 * token that the app hands to the server; a pushed message becomes a notification whose tap opens
 * NotificationViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GCMIntentServiceTest {

    /**
     * Granted to the application in each test before the app is launched.
     */
    private static final String PUSH = "com.google.android.c2dm.permission.RECEIVE";

    /**
     * Started once for the class and shared by both tests, so its state can include what the other
     * test left.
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
    public void aPushBecomesANotificationThatOpensItsText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PUSH);
        // A fixed device id, so the server record can be matched against it below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        // The REGISTER broadcast the app sent during launch; get() fails the test if none was
        // sent.
        Intent register = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.google.android.c2dm.intent.REGISTER".equals(i.getAction())).findFirst().get();
        assertEquals(app.getString(R.string.senderId), register.getStringExtra("sender"));

        // Stands for the push service answering with a token, which the app is expected to forward
        // to the server.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));
        host.waitFor(() -> server.state().getAsJsonArray("pushDevices").size() == 1, "the registration on the server");
        JsonObject device = server.state().getAsJsonArray("pushDevices").get(0).getAsJsonObject();
        assertEquals("token-1", device.get("deviceToken").getAsString());
        assertEquals(app.getPackageName(), device.get("appId").getAsString());
        assertEquals("device-1", device.get("deviceId").getAsString());

        // The notification opens its own push's text, not an earlier one's.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two pushes with different ids; after each, exactly one notification must show that
        // push's text, so the second replaces the first rather than adding to it.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("payload", "Parking lot C is closed today").putExtra("id", "6"));
        host.waitFor(() -> shows(notifications, "Parking lot C is closed today"), "the first push's notification");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("payload", "Kick-off moved to 2 pm").putExtra("id", "7")
                .putExtra("url", "http://athletics.example.org/schedule"));
        host.waitFor(() -> shows(notifications, "Kick-off moved to 2 pm"), "the second push's notification");
        // Index 0 is the only notification, since shows() has just required a list of size one.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);

        // Sending the content intent stands for tapping the notification.
        shown.contentIntent.send();
        NotificationViewActivity view = host.waitForActivity(NotificationViewActivity.class);
        assertEquals("Kick-off moved to 2 pm", ((TextView) view.findViewById(R.id.txt_notification_text)).getText().toString());
        TextView link = view.findViewById(R.id.btn_notification_link);
        // The expected label keeps only the first 30 characters of the URL, up to "/s", and then
        // adds "...".
        assertEquals("Offers http://athletics.example.org/s...", link.getText().toString());
        link.performClick();
        // The click must have started a view intent for the full, untruncated URL.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://athletics.example.org/schedule", browser.getDataString());
    }

    /** The one notification shown has this text. */
    private static boolean shows(NotificationManager notifications, String text) {
        // Both conditions read the shadow's list afresh; requiring size one makes a leftover or
        // duplicate notification fail the wait.
        return shadowOf(notifications).getAllNotifications().size() == 1
                && text.equals(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
    }

    @Test
    public void anInvalidTokenIsNotSentAndAPushWithoutIdShowsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PUSH);
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);

        // The literal string "null" as a token, checked at the end to be absent from the server.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "null"));
        // No id extra; the count check below expects this push to produce nothing.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "No id"));
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "With id").putExtra("id", "8"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for any notification; the next two lines then require that it is the single one
        // and that it came from the push with id 8.
        host.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), "the notification");

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("With id", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
        // Checks the serialized array as text, so it covers every stored device, including any
        // left by the other test.
        assertFalse(server.state().getAsJsonArray("pushDevices").toString().contains("\"deviceToken\":\"null\""));
    }
}
