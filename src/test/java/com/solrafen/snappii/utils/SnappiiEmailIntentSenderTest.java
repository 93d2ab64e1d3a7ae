/*
 * Drives the app's ACRA setup and SnappiiEmailIntentSender. ACRA's static state is cleared before
 * each test and the application's `onCreate` re-run. The first test goes the device's way:
 * exception, crash dialog, the user's OK, then an outgoing ACTION_SEND intent. It inspects that
 * intent's recipients, subject and zipped `logs.html`. The second test calls the sender directly,
 * with no app config. It checks the fallback address, the HTML escaping and the screenshot in the
 * zip, which is removed afterwards.
 */
package com.solrafen.snappii.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An error reported to ACRA brings up its crash dialog; once the user agrees, the report
 * goes out as an e-mail to the app config's error-log mailbox with the report zipped.
 */
@RunWith(RobolectricTestRunner.class)
public class SnappiiEmailIntentSenderTest {

    /**
     * Shared by both tests: started once before the first and closed after the last.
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

    /**
     * ACRA keeps the first application of the test JVM (an earlier test's); as in a new process,
     * it is forgotten and this test's app starts again, setting ACRA up as it does on a device.
     */
    @Before
    public void startAcraWithThisApp() throws Exception {
        // These private ACRA field names are looked up by reflection. If ACRA renames one,
        // `getDeclaredField` throws NoSuchFieldException here and every test fails in setup.
        for (String name : new String[] {"mApplication", "errorReporterSingleton", "configProxy"}) {
            Field field = ACRA.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Running `onCreate` again lets the app's own ACRA initialisation bind to this test's
        // application.
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Test
    public void anAcceptedCrashReportIsMailedToTheAppsErrorMailbox() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);

        // Reporting by hand goes through the same path as an uncaught exception, so the crash
        // dialog must open next.
        ACRA.getErrorReporter().handleException(new IllegalStateException("Scoreboard feed broke"));
        host.waitForActivity(CrashReportDialog.class);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        // The positive button is the user agreeing to send; without this click no e-mail intent is
        // started.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Polls until an intent addressed to another app shows up; the label names what was
        // awaited.
        host.waitFor(() -> !host.toOtherApps().isEmpty(), "the crash report e-mail");
        Intent mail = host.toOtherApps().get(0);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"crash-reports@oregon-athletics.example"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is "Bug report. App: " followed by the app's name, here Oregon Athletics.
        assertEquals("Bug report. App: Oregon Athletics", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream extra is a URI whose path is a local zip file, opened directly to read its
        // `logs.html` entry.
        try (ZipFile zip = new ZipFile(new File(attachment.getPath()))) {
            ZipEntry log = zip.getEntry("logs.html");
            String report = new String(zip.getInputStream(log).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(report.contains("STACK_TRACE"));
            assertTrue(report.contains("Scoreboard feed broke"));
        }
    }

    @Test
    public void withoutAnAppMailboxTheEscapedReportAndLastScreenshotGoToAcrasAddress() throws Exception {
        // This test does not launch the app, so no app config supplies a mailbox and the address
        // below must come from ACRA's settings.
        Application app = RuntimeEnvironment.getApplication();
        File screenshot = new File(ViewUtils.getScreenShotPath());
        // Three bytes at ViewUtils' screenshot path; the zip entry below must have exactly this
        // size.
        Files.write(screenshot.toPath(), new byte[] {1, 2, 3});
        CrashReportData data = new CrashReportData();
        data.put(ReportField.STACK_TRACE, "java.lang.Error: <tag> & more\n\tat Line");

        // Called directly, with no dialog, so the intent is started on the application itself and
        // read back through its shadow.
        new SnappiiEmailIntentSender().send(app, data);

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertArrayEquals(new String[] {"support@crashreports.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipFile zip = new ZipFile(new File(attachment.getPath()))) {
            assertEquals(3, zip.getEntry("screenshot.png").getSize());
            String report = new String(zip.getInputStream(zip.getEntry("logs.html")).readAllBytes(), StandardCharsets.UTF_8);
            // `<`, `>` and `&` become entities and the newline becomes `<br/>`, while the tab is
            // kept as is.
            assertTrue(report.contains("java.lang.Error: &lt;tag&gt; &amp; more<br/>\tat Line"));
        }
        // The screenshot file is deleted once it has been zipped.
        assertFalse(screenshot.exists());
    }
}
