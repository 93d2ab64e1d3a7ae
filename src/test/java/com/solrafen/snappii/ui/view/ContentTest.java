/*
 * Exercises the sample app's About and Content tabs against the stub server. Each test launches
 * the app host, opens a tab and waits for the view it expects. It then inspects Robolectric
 * shadows: the web view's last loaded URL or data and its JavaScript interface, intents sent out
 * of the app, the media player toggle, the rendered bitmap and the latest toast. Native graphics
 * mode gives the image view real pixels to read.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ToggleButton;

import com.solrafen.snappii.api.JsApi;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.testing.StubServer;
import com.xfusion_media.oregon_athletics.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The About tab's HTML bundle is downloaded, unpacked and shown.
 * The sample app's Content tab: its web page and the page's bridge to the app, the news
 * feed the server publishes, the highlights video, the video and audio players and the image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentTest {

    /**
     * One server serves every test in the class; it is started before the first test and closed
     * after the last.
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
    public void newsFeedFromTheServerOpensItsItemsInTheBrowser() {
        AppHost host = AppHost.launch();
        host.openTab("Content");
        host.clickButton("News");
        SRSSView news = host.waitForView(SRSSView.class);
        // The adapter is set only after the feed arrives, so both the null check and the count of
        // 2 must hold before items are read.
        host.waitFor(() -> news.getAdapter() != null && news.getCount() == 2, "the feed");
        assertEquals("Team store", ((RssItem) news.getItemAtPosition(0)).getTitle());

        // Clicking the second item, index 1, must load its link in a web view.
        news.performItemClick(null, 1, 1);
        SWebView page = host.waitForView(SWebView.class);
        host.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null, "the page");
        assertEquals("http://athletics.example.org/schedule", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aboutTabDownloadsItsHtmlBundleAndShowsItsIndexPage() throws Exception {
        AppHost host = AppHost.launch();
        host.openTab("About");
        SWebView page = host.waitForView(SWebView.class);
        host.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null, "the bundle");
        // The loaded URL points at the unpacked bundle on local storage, so its path can be read
        // straight from disk to check the page's text.
        Uri index = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("index.html", index.getLastPathSegment());
        String html = new String(Files.readAllBytes(new File(index.getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("Schedules, tickets and game day news."));
    }

    @Test
    public void fanPageTalksToTheAppThroughItsBridge() throws Exception {
        AppHost host = AppHost.launch();
        host.openTab("Content");
        host.clickButton("Fan page");
        SWebView page = host.waitForView(SWebView.class);
        // The page is loaded as data with a base URL, and its script calls the bridge under the
        // interface name looked up below.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("SnappiiDroid.writeFile"));

        JsApi bridge = (JsApi) shadowOf(page).getJavascriptInterface("SnappiiDroid");
        assertEquals("android", new JSONObject(bridge.getDeviceInfo()).getString("platform"));
        assertTrue(bridge.writeFile("visits.txt", "3"));
        assertEquals("3", bridge.readFile("visits.txt"));
        // A name that climbs out of the page's folder with ".." is refused.
        assertTrue(!bridge.writeFile("../outside.txt", "x"));
        // Reading a file that was never written gives null rather than an empty string.
        assertNull(bridge.readFile("missing.txt"));

        // A link to another site loads without the bridge; the app's own pages keep it
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://elsewhere.example.com/");
        assertNull(shadowOf(page).getJavascriptInterface("SnappiiDroid"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/fans.html");
        // The comparison is with the bridge taken earlier, so the interface put back for the app's
        // own page must equal that object.
        assertEquals(bridge, shadowOf(page).getJavascriptInterface("SnappiiDroid"));
    }

    @Test
    public void highlightsAndPlayersPlayTheirMedia() {
        // Robolectric's media player shadow needs media info for a data source before it can
        // prepare it; this entry lasts 90000 ms, 90 seconds, and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/files/fight-song.mp3"),
                new ShadowMediaPlayer.MediaInfo(90000, 0));
        AppHost host = AppHost.launch();
        host.openTab("Content");

        SImageView stadium = host.control("content_stadium");
        // The picture loads asynchronously; until it does, the drawable is not a BitmapDrawable.
        host.waitFor(() -> stadium.getDrawable() instanceof BitmapDrawable, "the stadium picture");
        Bitmap picture = ((BitmapDrawable) stadium.getDrawable()).getBitmap();
        // The centre pixel is checked so that the picture's edges and scaling do not affect the
        // result.
        assertEquals(Color.rgb(46, 125, 50), picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));

        host.click("content_video");
        // The video is not played inside the app but handed to another app as a view intent for
        // the file's URL.
        Intent video = host.lastOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:8765/files/stadium-tour.mp4"), video.getData());

        ToggleButton play = host.control("content_fight_song").findViewById(R.id.play_pause_button);
        play.performClick();
        // Playback starts asynchronously, and the toggle becomes checked only once it has.
        host.waitFor(() -> play.isChecked(), "the fight song to play");

        // The app ships no YouTube developer key, so the player says why it cannot start.
        host.clickButton("Game highlights");
        // The view must still hold the video id from its value even though the player cannot
        // start.
        assertEquals("kickoff2024", host.waitForView(SYoutubeView.class).getValue().getTextValue());
        assertEquals("There was an error initializing the YouTubePlayer (DEVELOPER_KEY_INVALID)",
                ShadowToast.getTextOfLatestToast());
    }
}
