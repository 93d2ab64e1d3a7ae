/*
 * Places the device at a fixed location, opens the business search under Places and runs searches
 * whose results show a name with a distance. The same search is repeated after the application is
 * switched to miles. One stub server is started for the class and closed after it.
 */
package com.solrafen.snappii.ui.adapters;

import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The distances a business search shows, in the visitor's unit: under one unit in metres or
 * yards, else rounded to whole kilometres or miles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyListArrayAdapterTest {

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
    public void distancesAreShownInTheChosenUnit() {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.moveTo(44.5646, -123.2620);
        host.openTab("Places");
        host.clickText("Find a business");

        search(host, "coffee");
        // The non-breaking space between number and unit is part of the expected text.
        assertNotNull(host.waitForText("Riverfront Coffee (238\u00A0m)"));
        search(host, "stadium");
        // A result just over 1 km shows in whole kilometres; in miles further down it becomes 1514
        // yd, about 1384 m, which is still under a mile's 1760 yd.
        assertNotNull(host.waitForText("Hilltop Hotel (1\u00A0km)"));
        assertNotNull(host.waitForText("Reser Stadium (2\u00A0km)"));
        assertNotNull(host.waitForText("Autzen Stadium (58\u00A0km)"));

        // The unit is changed on the application and the search is run again, so the list is
        // rebuilt in the new unit.
        SnappiiApplication.getInstance().setDistanceUnits("Miles");
        search(host, "stadium");
        assertNotNull(host.waitForText("Hilltop Hotel (1514\u00A0yd)"));
        assertNotNull(host.waitForText("Reser Stadium (1\u00A0mi)"));
        // 58 km is about 36.0 mi, so the two units agree after rounding.
        assertNotNull(host.waitForText("Autzen Stadium (36\u00A0mi)"));
    }

    private static void search(AppHost host, String words) {
        // The first EditText on screen is taken as the search field.
        host.findAll(EditText.class).get(0).setText(words);
        host.clickText("Search");
    }
}
