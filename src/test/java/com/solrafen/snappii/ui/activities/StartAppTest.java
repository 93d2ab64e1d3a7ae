/*
 * Launches the app against the stub server, waits for the tabbed main activity and checks the
 * configured app name and the action bar. It then clicks every tab on the bar and every tab
 * reached through More, writing a screenshot for each one. The stub server is shared by the class:
 * it is started once before any test and closed after all of them.
 */
package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;
import android.widget.TabWidget;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the launcher loads the sample app and shows its tabs, those
 * under More too; each tab's screen is written to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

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
    public void theLauncherLoadsTheSampleAppAndEveryTabOpens() throws Exception {
        AppHost host = AppHost.launch();
        TabBottomAppActivity main = host.waitForActivity(TabBottomAppActivity.class);
        assertEquals("Oregon Athletics", SnappiiApplication.getConfig().getAppName());
        assertNotNull(main.getActionBar());

        TabHost tabHost = main.findViewById(android.R.id.tabhost);
        TabWidget tabs = tabHost.getTabWidget();
        // More than one bar tab is required, because the More titles below are taken from index
        // tab count minus one.
        assertTrue(tabs.getTabCount() > 1);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getChildTabViewAt(i).performClick();
            // The current tab is checked only after pump, so the click's effect must have been
            // processed first.
            host.pump();
            assertEquals(i, tabHost.getCurrentTab());
            host.screenshot("tab-" + i);
        }
        // The tabs past the bar's room are reached through the More tab.
        List<String> titles = host.tabTitles();
        // Titles from index tab count minus one onward are treated as the More tab's; with 5 bar
        // tabs and 8 titles that is indices 4 to 7.
        for (String title : titles.subList(tabs.getTabCount() - 1, titles.size())) {
            host.openTab(title);
            // Spaces become hyphens in the file name, so the title "Event map" gives
            // "more-Event-map".
            host.screenshot("more-" + title.replace(' ', '-'));
            // Backing out of each opened tab before the next keeps every openTab starting from the
            // same screen.
            host.current().onBackPressed();
            host.pump();
        }
    }
}
