/*
 * Checks that a pager over data source 1, with page size 2 and a sort on price, hands out items
 * one page per call against a stub server started once for the class. The test builds the query,
 * gives it to the pager and resets it, then alternates hasNextPage with draining nextPage. The
 * titles helper flattens whatever nextPage emits into a list of titles. With the three items the
 * assertions expect, the pages hold 2 items, then 1, then none.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list's paging over the server's three events, two a page: each page once, then no more.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceDataPagerTest {

    /**
     * Shared by every test in the class: it is started before the first test and closed after the
     * last.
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
    public void pagesComeOneAfterTheOtherUntilTheTotal() {
        // Waits until the app's main activity exists, so the app is running before the interactor
        // and pager are built.
        AppHost.launch().waitForActivity(TabBottomAppActivity.class);
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(1);
        // Two items a page over three items gives pages of 2 and 1 (3 / 2 rounded up is 2 pages),
        // and a third call that is empty.
        query.setPageSize(2);
        SortOption byPrice = new SortOption();
        byPrice.setFieldId("price");
        byPrice.setChecked(true);
        // This single price sort decides the order of titles expected on the first page.
        query.setSortOptions(Collections.singletonList(byPrice));
        DataSourceDataPager pager = new DataSourceDataPager(new DataSourceInteractor());
        pager.setQuery(query);
        // Called after setQuery, so paging starts at the first page of this query.
        pager.reset();

        assertTrue(pager.hasNextPage());
        assertEquals(Arrays.asList("Volleyball vs. Washington", "Basketball tip-off"), titles(pager));
        assertTrue(pager.hasNextPage());
        assertEquals(Arrays.asList("Football home opener"), titles(pager));
        // After 2 + 1 = 3 items no next page is reported, yet nextPage is called once more and
        // must emit no items rather than fail.
        assertFalse(pager.hasNextPage());
        assertEquals(Collections.emptyList(), titles(pager));
    }

    /**
     * toList gathers every emitted page into one list, and toBlocking().single() waits for the
     * stream to complete. A nextPage that never completes would therefore hang here.
     */
    private static List<String> titles(DataSourceDataPager pager) {
        List<String> titles = new ArrayList<>();
        for (List<DatasourceItem> page : pager.nextPage().toList().toBlocking().single()) {
            for (DatasourceItem item : page) {
                // Reads the title from the item's raw value map; an item without that key adds
                // null.
                titles.add(item.getRawValues().get("title"));
            }
        }
        return titles;
    }
}
