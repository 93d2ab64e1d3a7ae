package com.solrafen.snappii.ui.view.PDFForms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;

import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.testing.Views;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * From the Reports tab: the PDF button downloads and opens the season guide, which the
 * PDF viewer shows in the tab; the PDF form (its page played through the "Android" bridge, as the
 * web view runs no script here) is filled in and sent, and the report the server makes is
 * downloaded and kept; a password-protected PDF of the user's own is refused with the server's
 * reason.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfFormTest {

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
    public void thePdfButtonOpensTheGuideAndAFilledPdfFormIsSentAndItsReportKept() throws Exception {
        AppHost host = AppHost.launch();
        host.openTab("Reports");
        host.waitFor(() -> host.view("season_guide") != null, "the Reports tab");
        host.view("season_guide").performClick();
        host.waitFor(() -> !host.toOtherApps().isEmpty(), "the PDF viewer");
        Intent view = host.toOtherApps().get(0);
        assertEquals("application/pdf", view.getType());
        // The file is read byte for byte, and "(...)" is how a PDF holds a literal text string.
        assertTrue(read(new File(view.getData().getPath())).contains("(Oregon Athletics season guide)"));

        WebView rules = Views.first(host.view("rules_viewer"), WebView.class);
        // The rules viewer's bridge reports the guide's address on the stub server, so the guide
        // is loaded from there.
        assertEquals("http://127.0.0.1:8765/documents/season-guide.pdf",
                ((WebAppInterface) shadowOf(rules).getJavascriptInterface("Android")).getPdfPath());

        // Item 0 of the chooser opens the form that ships with the app.
        WebAppInterface page = openMatchReport(host, 0); // Open form
        assertEquals("http://127.0.0.1:8765/documents/match-report.pdf", page.getPdfPath());
        page.reportDocumentLoaded();
        // A field with an empty value is added the way the page would report it, and the app
        // answers by asking for a value in a dialog.
        page.notifyFieldAdded(field(""));
        host.pump();
        AlertDialog enter = ShadowAlertDialog.getLatestAlertDialog();
        Views.first(enter.getWindow().getDecorView(), EditText.class).setText("3:1");
        enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // The entered value is pushed back into the page as a script call, where field id 1 is the
        // fieldId in the field's JSON.
        assertEquals("javascript:setFieldValue(1, \"3:1\")", shadowOf(web(host)).getLastLoadedUrl());
        // The page then reports the field as changed with the new value, which is what the
        // submission carries.
        page.reportFieldChanged(true, field("3:1"));
        host.pump();
        submit(host);

        host.waitFor(() -> "Your match report was sent.".equals(ShadowToast.getTextOfLatestToast()), "the sent message");
        // The wait goes on until the local data source counts exactly one report.
        host.waitFor(() -> DataSourceManager.getInstance().getDatasourceTotalCount(-1) == 1, "the kept report");
        String state = server.state().toString();
        // The value sits inside a JSON string within the state, so its quotes appear
        // backslash-escaped. The state is passed as the failure message.
        assertTrue(state, state.contains("\\\"value\\\":\\\"3:1\\\""));
        // Exactly one cached file must start with the form's title, and it must hold the score
        // text.
        File[] reports = new File(host.current().getCacheDir(), "").listFiles((dir, name) -> name.startsWith("Fill in a match report"));
        assertEquals(1, reports.length);
        assertTrue(read(reports[0]).contains("(Score: 3:1)"));
    }

    @Test
    public void aPasswordProtectedPdfOfTheUsersOwnIsRefusedWithTheServersReason() throws Exception {
        AppHost host = AppHost.launch();
        host.openTab("Reports");
        host.waitFor(() -> host.view("season_guide") != null, "the Reports tab");
        File locked = File.createTempFile("locked", ".pdf");
        try (InputStream in = new URL("http://127.0.0.1:8765/documents/locked-report.pdf").openStream()) {
            Files.copy(in, locked.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Registers a made-up file picker for a chooser intent built as the app's would be, so
        // choosing another app has one to start.
        Intent pick = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"), "");
        ResolveInfo files = new ResolveInfo();
        files.activityInfo = new ActivityInfo();
        files.activityInfo.packageName = "com.example.files";
        files.activityInfo.name = "com.example.files.Picker";
        shadowOf(host.current().getPackageManager()).addResolveInfoForIntent(pick, files);

        host.clickText("Match report");
        // Item 1 of the chooser picks a PDF from another app instead of the built-in form.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Choose PDF from another app
        // The answer carries a file Uri of the locked copy downloaded above.
        host.answerActivity(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(locked)));
        host.waitFor(() -> host.view("match_report") instanceof PdfViewer, "the PDF form");
        WebAppInterface page = (WebAppInterface) shadowOf(web(host)).getJavascriptInterface("Android");
        // The form runs on a local copy whose path ends in ".pdf", and the path is printed on
        // failure.
        assertTrue(page.getPdfPath(), page.getPdfPath().endsWith(".pdf"));
        page.reportDocumentLoaded();
        page.reportFieldChanged(true, field("0:0"));
        host.pump();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        submit(host);

        // Waits until a dialog newer than the one seen before the submit appears.
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, "the error");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The PDF file you are uploading is password protected", String.valueOf(shadowOf(error).getMessage()));
        // With no "pdfForm" in the server state, the refused upload left nothing stored.
        assertFalse(server.state().toString().contains("pdfForm"));
    }

    private static WebAppInterface openMatchReport(AppHost host, int option) {
        host.clickText("Match report");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        host.waitFor(() -> host.view("match_report") instanceof PdfViewer, "the PDF form");
        // Every match report form opens the same page from the app's assets, and the returned
        // bridge drives that page.
        assertEquals("file:///android_asset/pdfforms/index.html", shadowOf(web(host)).getLastLoadedUrl());
        return (WebAppInterface) shadowOf(web(host)).getJavascriptInterface("Android");
    }

    private static WebView web(AppHost host) {
        return Views.first(host.view("match_report"), WebView.class);
    }

    /** A field the user placed on the page, as the page reports it. */
    private static String field(String value) {
        // The JSON fieldId of 1 is the id that setFieldValue targets, and isUserField and
        // isChanged mark the field as one the user placed and edited.
        return "{\"fieldId\":1,\"itemType\":\"text\",\"title\":\"Score\",\"value\":\"" + value
                + "\",\"page\":1,\"x\":10,\"y\":20,\"width\":120,\"height\":20,\"isUserField\":true,\"isChanged\":true}";
    }

    /** The form's Submit item of the action bar. */
    private static void submit(AppHost host) {
        // The options menu is built and prepared as the framework would, then item 101, taken here
        // as Submit, is selected.
        RoboMenu menu = new RoboMenu(host.current());
        host.current().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        host.current().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        host.current().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(101));
    }

    private static String read(File file) throws java.io.IOException {
        // ISO-8859-1 maps each byte to one character, so PDF bytes decode without loss and literal
        // strings can be searched.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }
}
