/*
 * Clicks the Actions tab's controls and checks what each one produces: intents sent to other apps,
 * values written back into the form, toasts and dialogs, and rows posted to the stub server. The
 * stub server is started once for the class and shared by all six tests. Other apps are simulated
 * through Robolectric's shadows: installed packages, a contacts provider, a viewer activity with
 * an image intent filter, and a telephony manager with no phone type. Results from other apps are
 * fed back through host.answer.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.ShareInputListActivity;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The action buttons of the sample app's Actions tab hand their work to the phone's apps
 * with the right intents.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionButtonsTest {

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
    public void eachButtonStartsItsAppWithTheConfiguredData() {
        // Both social apps are installed before launch so that the post buttons find their
        // packages.
        install("com.facebook.katana");
        install("com.twitter.android");
        AppHost host = AppHost.launch();
        host.openTab("Actions");

        host.click("call_stadium");
        // Each click is followed by reading the last intent that left the app, so the checks must
        // follow the clicks one at a time.
        Intent call = host.lastOutsideIntent();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:+15415550123"), call.getData());

        host.click("text_stadium");
        Intent sms = host.lastOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.parse("sms:+15415550124"), sms.getData());
        // The SMS body travels in the sms_body extra rather than in a standard Intent extra.
        assertEquals("Save me a seat", sms.getStringExtra("sms_body"));

        host.click("email_stadium");
        Intent mail = host.lastOutsideIntent();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"fans@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Go team!", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The share text below picks up this field's value on a new line after the configured
        // message.
        host.enterText("fan_name", "Dana");
        host.click("share_app");
        host.waitForActivity(ShareInputListActivity.class);
        // Sharing goes through ShareInputListActivity, and only its Share button sends the intent.
        host.clickButton("Share");
        Intent share = host.lastOutsideIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Oregon Athletics", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Join me at the game\nFan: Dana", share.getStringExtra(Intent.EXTRA_TEXT));

        host.click("add_ticket_office");
        Intent contact = host.lastOutsideIntent();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Ticket office", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

        host.click("post_facebook");
        Intent facebook = host.lastOutsideIntent();
        // The post intents are aimed at the app's package directly.
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("I'm at the game!", facebook.getStringExtra(Intent.EXTRA_TEXT));

        host.click("post_twitter");
        Intent twitter = host.lastOutsideIntent();
        assertEquals("com.twitter.android", twitter.getPackage());
        // The configured text is followed by the stub server's address for the image file.
        assertEquals("Game day! http://127.0.0.1:8765/files/stadium.png", twitter.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pickedContactAndPhotoComeBackToTheirButtons() throws Exception {
        // Registers the Contacts provider below under the contacts authority, so the pick result
        // can be looked up.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        AppHost host = AppHost.launch();
        host.openTab("Actions");

        host.click("pick_contact");
        assertEquals(Intent.ACTION_PICK, host.lastOutsideIntent().getAction());
        // The pick is answered with contact 7; the provider returns that contact's name, which
        // must end up in fan_name.
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        assertEquals("Alice Fan", ((SView<?>) host.control("fan_name")).getValue().getTextValue());

        host.click("email_photo");
        // Taking a photo is chosen from the list that the email_photo button shows.
        host.clickItem("Take photo");
        Intent camera = host.lastOutsideIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes three bytes to the file the camera intent names for the picture.
        Files.write(new File(output.getPath()).toPath(), new byte[]{1, 2, 3});
        // The result comes back without data, so the app must use the file it named in
        // EXTRA_OUTPUT.
        host.answer(Activity.RESULT_OK, null);
        Intent mail = host.lastOutsideIntent();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("image/jpeg", mail.getType());
        assertArrayEquals(new String[]{"photos@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("My game day photo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri photo = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment must hold the same bytes that were written for the camera.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(photo.getPath()).toPath()));
    }

    @Test
    public void calculateSelectAndTableAddWorkOnTheForm() throws Exception {
        AppHost host = AppHost.launch();
        host.openTab("Actions");

        host.enterText("guests", "3");
        host.click("calculate_total");
        // With 3 guests, the form's calculation yields 36.
        assertEquals("36", text(host, "guest_total"));

        host.enterText("fan_name", "Bob");
        // Entering the name alone leaves welcome empty; only select_welcome fills it.
        assertEquals("", text(host, "welcome"));
        host.click("select_welcome");
        assertEquals("Welcome, Bob", text(host, "welcome"));

        ((ViewGroup) host.control("party")).getChildAt(0).performClick();
        // Clicking the table's first child opens the row form in which party_guest is typed, and
        // Save then adds the row.
        host.enterText("party_guest", "Carol");
        host.clickMenu("Save");
        STableInputValue party = (STableInputValue) ((SView<?>) host.control("party")).getValue();
        assertEquals(1, party.getRows().size());
        // The saved row is read back by control id from the table's value.
        assertEquals("Carol", party.getRows().get(0).getValueByControlId("party_guest").getTextValue());
    }

    @Test
    public void dataUploadAddsTheRowsOfTheChosenFileToItsDataSource() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "DIR");
        // The files go under DIR on external storage, and the test then picks them from local
        // storage.
        folder.mkdirs();
        // Saved with a byte order mark, as spreadsheets export UTF-8 CSV.
        Files.write(new File(folder, "teams.csv").toPath(), "\uFEFFTeam,Colour\nDucks,green\nBeavers,orange\n".getBytes("UTF-8"));
        // A file whose only column matches no field of the data source.
        Files.write(new File(folder, "colours.csv").toPath(), "Colour\ngreen\n".getBytes("UTF-8"));
        AppHost host = AppHost.launch();
        host.openTab("Actions");

        host.click("upload_teams");
        host.clickItem("Select from local storage");
        host.clickItem("colours.csv");
        host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, "the upload's message");
        // The failure shows as a toast, and the next upload starts again from the same button.
        assertEquals("Data upload failed: no column matches a data source field", ShadowToast.getTextOfLatestToast());

        host.click("upload_teams");
        host.clickItem("Select from local storage");
        host.clickItem("teams.csv");
        host.waitFor(() -> "Records uploaded: 2".equals(ShadowToast.getTextOfLatestToast()), "the upload");
        // The uploaded rows are read from the server's items for data source 3.
        JsonArray teams = server.state().getAsJsonObject("items").getAsJsonArray("3");
        // The two uploaded rows are expected last, after any seeded ones; with 5 items they sit at
        // indices 3 and 4.
        int seeded = teams.size() - 2;
        assertEquals("Ducks", teams.get(seeded).getAsJsonObject().get("name").getAsString());
        // The second row is checked on its sport field, which the file itself does not contain.
        assertEquals("Football", teams.get(seeded + 1).getAsJsonObject().get("sport").getAsString());
    }

    @Test
    public void browserDownloadOpensTheFileInAViewer() throws Exception {
        AppHost host = AppHost.launch();
        host.openTab("Actions");
        host.clickButton("Download the stadium map");
        host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, "the download");
        // With no activity able to view the file, only a toast appears.
        assertEquals("No viewers", ShadowToast.getTextOfLatestToast());

        ComponentName viewer = new ComponentName("org.example.gallery", "org.example.gallery.View");
        IntentFilter images = new IntentFilter(Intent.ACTION_VIEW);
        images.addCategory(Intent.CATEGORY_DEFAULT);
        images.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        // A viewer activity is registered for ACTION_VIEW on image types with the default
        // category, which an implicit activity intent needs in order to match.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, images);
        host.clickButton("Download the stadium map");
        // The second download is awaited until an intent has gone out to another app.
        host.waitFor(() -> !host.toOtherApps().isEmpty(), "the viewer");
        Intent view = host.lastOutsideIntent();
        assertEquals("image/png", view.getType());
        // The viewed file must match the stub server's stadium image byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/stadium.png").toPath()),
                Files.readAllBytes(new File(view.getData().getPath()).toPath()));
    }

    @Test
    public void withoutTheirAppsButtonsTellTheUserAndStartNothing() {
        AppHost host = AppHost.launch();
        host.openTab("Actions");
        // Setting the phone type to none makes the device unable to call or text.
        shadowOf((TelephonyManager) host.current().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);

        host.click("call_stadium");
        host.click("text_stadium");
        // Only the latest dialog is checked, which is the text button's; the call button is
        // covered by the count of sent intents below.
        assertEquals("Your device does not support this feature",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        host.click("post_facebook");
        // No packages are installed in this test, so the post shows a toast.
        assertEquals("You must install \"Facebook\" app.", ShadowToast.getTextOfLatestToast());
        // The list of sent intents is used as the failure message, so a failing run shows what was
        // started.
        assertEquals(String.valueOf(host.toOtherApps()), 0, host.toOtherApps().size());
    }

    private static String text(AppHost host, String controlId) {
        SValue value = ((SView<?>) host.control(controlId)).getValue();
        // Returns null when the control has no value yet, so callers can tell that apart from an
        // empty string.
        return value != null ? value.getTextValue() : null;
    }

    /** The phone's address book, with one contact. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection, so each row's values follow the requested
            // columns in order; the contact row has two values and the phone row one.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A contact URI gets the single contact, id 7. For other URIs the second selection
            // argument decides whether the phone number row is returned, and any other query gets
            // an empty cursor.
            if (uri.getPath().startsWith("/contacts/")) {
                cursor.addRow(new Object[]{"7", "Alice Fan"});
            } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(args[1])) {
                cursor.addRow(new Object[]{"+15415550199"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing, since the tests only read from this provider.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void install(String packageName) {
        // Builds an enabled package record and installs it into Robolectric's package manager, so
        // the app's lookups of that package name succeed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
