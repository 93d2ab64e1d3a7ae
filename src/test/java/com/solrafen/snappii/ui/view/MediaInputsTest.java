/*
 * Drives each media input of the Media tab through the screen or app it hands off to, and checks
 * the file the input then holds. Camera, video and library results are faked by writing bytes
 * where the outgoing intent points and answering the pending request through AppHost. The recorder
 * and drawing screens are real activities worked by their buttons. The helper methods turn an
 * input's file value back into a File and its bytes, and hasInk looks for a drawn stroke in a
 * saved PNG.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.solrafen.snappii.soundrecorder.SoundRecorder;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.DrawActivity;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SValue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The media inputs of the sample app's Media tab take what the camera, the recorder, the
 * file browser and the drawing screen hand back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaInputsTest {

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
    public void cameraAndRecorderResultsFillTheInputs() throws Exception {
        AppHost host = AppHost.launch();
        host.openTab("Media");

        host.click("media_photo");
        host.clickItem("Take photo");
        Intent camera = host.lastOutsideIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes the bytes itself at the EXTRA_OUTPUT location and then answers with no
        // data, so the input must read the location it handed out and not the result intent.
        write(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new byte[]{1, 2, 3});
        host.answer(Activity.RESULT_OK, null);
        assertArrayEquals(new byte[]{1, 2, 3}, read(host, "media_photo"));

        host.click("media_video");
        Intent recorder = host.lastOutsideIntent();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
        // EXTRA_DURATION_LIMIT is in seconds, so this is a 30-second cap. The default of 0 makes a
        // missing extra fail the check.
        assertEquals(30, recorder.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        write(recorder.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new byte[]{4, 5});
        host.answer(Activity.RESULT_OK, null);
        assertArrayEquals(new byte[]{4, 5}, read(host, "media_video"));

        host.click("media_audio");
        // The audio input uses the app's own SoundRecorder activity and not an outside app, so the
        // recording is made through its Record, Stop and Done buttons.
        host.waitForActivity(SoundRecorder.class);
        host.clickButton("Record");
        host.clickButton("Stop");
        host.clickButton("Done");
        assertTrue(file(host, "media_audio").isFile());
        host.click("media_audio");
        // Once the audio input holds a file, a second click offers Play.
        host.clickItem("Play");
        Intent player = host.lastOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("audio/*", player.getType());
        // The player must be pointed at the very file the input holds.
        assertEquals(file(host, "media_audio"), new File(player.getData().getPath()));
    }

    @Test
    public void documentAndSignatureComeFromTheFileBrowserAndTheDrawingScreen() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "DIR");
        // The test creates the folder and the file before launch. It then clicks "ticket.pdf" by
        // name, so it expects the file browser to list this folder.
        folder.mkdirs();
        Files.write(new File(folder, "ticket.pdf").toPath(), new byte[]{7, 7});
        AppHost host = AppHost.launch();
        host.openTab("Media");

        host.click("media_document");
        host.clickItem("ticket.pdf");
        // The input keeps the path of the picked file where it lies, with no copy, which is why
        // the absolute paths match.
        assertEquals(new File(folder, "ticket.pdf").getAbsolutePath(), file(host, "media_document").getAbsolutePath());

        host.click("media_signature");
        host.waitForActivity(DrawActivity.class);
        stroke(host.waitForView(SignView.class));
        host.clickButton("Done");
        // A saved signature with no dark pixel would mean the stroke never reached the pad.
        assertTrue(hasInk(file(host, "media_signature")));

        host.clickButton("Sketch pad");
        stroke(host.waitForView(SignView.class));
        // Share must send ACTION_SEND with the sketch as EXTRA_STREAM, which is checked for ink
        // below.
        host.clickButton("Share");
        Intent share = host.lastOutsideIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(hasInk(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())));
    }

    @Test
    public void photoChoicesFollowWhatTheInputHolds() throws Exception {
        File picture = File.createTempFile("library", ".jpg");
        Files.write(picture.toPath(), new byte[]{9, 8});
        AppHost host = AppHost.launch();
        host.openTab("Media");

        host.click("media_photo");
        // An empty photo input offers only these two choices. After it holds a picture, Draw and
        // Clear are added.
        assertEquals("[Take photo, Choose from library]", items());
        host.clickItem("Take photo");
        host.answer(Activity.RESULT_CANCELED, null);
        // A cancelled capture must leave the input empty.
        assertTrue(((SView<?>) host.control("media_photo")).getValue().isEmpty());

        host.click("media_photo");
        host.clickItem("Choose from library");
        assertEquals(Intent.ACTION_PICK, host.lastOutsideIntent().getAction());
        // For a library pick the file comes from the result intent's data Uri, unlike the camera.
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertArrayEquals(new byte[]{9, 8}, read(host, "media_photo"));

        host.click("media_photo");
        assertEquals("[Take photo, Choose from library, Draw, Clear]", items());
        host.clickItem("Clear");
        assertTrue(((SView<?>) host.control("media_photo")).getValue().isEmpty());
    }

    /** True when the picture has a dark, opaque pixel: a stroke of the black brush. */
    private static boolean hasInk(File picture) throws Exception {
        // Every pixel is scanned and the method returns at the first match. Decoding uses the
        // stored PNG, so what is checked is what was saved.
        byte[] png = Files.readAllBytes(picture.toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // The pixel must be nearly opaque (alpha over 200) with each channel under 50.
                // Pure black 0xFF000000 passes, while a fully transparent pixel fails on alpha.
                if (Color.alpha(pixel) > 200 && Color.red(pixel) < 50 && Color.green(pixel) < 50 && Color.blue(pixel) < 50) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String items() {
        // Lists the items of the latest dialog as text such as "[Take photo, Choose from
        // library]".
        return java.util.Arrays.toString(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems());
    }

    /** Draws a line on the pad, once the screen has shown it. */
    private static void stroke(SignView pad) {
        // The pad is drawn once onto a bitmap of its own size before any touch.
        // Bitmap.createBitmap throws on a zero width or height, so the pad must already be laid
        // out.
        pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)));
        long time = SystemClock.uptimeMillis();
        // All three events share one down time. They run from (10, 10) to (60, 40) at 0, 10 and 20
        // ms, which gives a short diagonal line.
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    private static void write(Uri uri, byte[] data) throws Exception {
        // Only the path of the Uri is used, so this works for file Uris.
        Files.write(new File(uri.getPath()).toPath(), data);
    }

    private static File file(AppHost host, String controlId) {
        SValue value = ((SView<?>) host.control(controlId)).getValue();
        // The value's path is itself a Uri string, so it is parsed and its path taken. The cast
        // fails if the input holds a value that is not a file value.
        return new File(Uri.parse(((SFileValue) value).getPath()).getPath());
    }

    private static byte[] read(AppHost host, String controlId) throws Exception {
        return Files.readAllBytes(file(host, controlId).toPath());
    }

}
