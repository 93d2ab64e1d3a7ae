/*
 * Robolectric tests that launch the app against a stub server and check how the data source
 * manager answers selects, aggregates, relationships, updates, packed requests and a DynamoDB
 * scan. The stub server starts once for the class. Before each test the app is relaunched, and the
 * manager singleton and data source 1 are fetched again. The where and near helpers resolve fields
 * on data source 1, so they rely on startTheApp having run. The query helper sorts by date
 * descending unless a sort field is given, in which case it sorts ascending by that field.
 */
package com.solrafen.snappii.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.AggregateFunction;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules under the app's data sources, on the sample app's Events (server, seeded with three
 * events), Venues (a server data source copied to the device) and Gate scans (DynamoDB).
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceManagerTest {

    /**
     * One stub server serves every test in the class; it is opened in startServer and closed in
     * stopServer.
     */
    private static StubServer server;
    private AppHost host;
    private DataSourceManager manager;
    /**
     * Data source 1, looked up afresh in startTheApp; every WhereItem built by where() and near()
     * takes its field from here.
     */
    private DataSource events;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void startTheApp() {
        host = AppHost.launch();
        // The manager and the config are read only after the tab activity is up.
        host.waitForActivity(TabBottomAppActivity.class);
        manager = DataSourceManager.getInstance();
        events = SnappiiApplication.getConfig().getDataSourceById(1);
    }

    @Test
    public void whereSortPagingAndAggregatesGiveTheSameOnTheServerAndOnTheDevicesCopy() throws Exception {
        // title contains "ball" AND (category = football OR price < 12), latest first, 1 a page
        List<WhereItem> where = Arrays.asList(
                where("title", AdvancedSearchCondition.CONTAINS, "BALL", "AND"),
                new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"),
                where("category", AdvancedSearchCondition.EQUALS, "football", "AND"),
                where("price", AdvancedSearchCondition.LESS, "12", "OR"),
                new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
        // This unfiltered select runs before the loop sets the online state, so the offline pass
        // can read the copy it left on the device.
        manager.selectSync(query(1, Collections.<WhereItem>emptyList(), null)); // the device keeps what it read
        // The same assertions run twice, first online and then offline, with the manager's cache
        // cleared at the start of each pass.
        for (boolean online : new boolean[]{true, false}) {
            AppHost.setOnline(online);
            manager.clearCache();
            String on = online ? "server: " : "device: ";
            // Both pages use page size 1 with the same filter and sort date descending, so start 0
            // gives the newest match and start 1 the next one.
            DataSourceSelectResult firstPage = manager.selectSync(page(query(1, where, null), 0));
            DataSourceSelectResult secondPage = manager.selectSync(page(query(1, where, null), 1));
            assertEquals(on, Arrays.asList("Volleyball vs. Washington"), titles(firstPage));
            assertEquals(on, Arrays.asList("Football home opener"), titles(secondPage));
            // The total counts every match of the filter (2), not the single item on the page.
            assertEquals(on, 2, secondPage.getTotal());
            // Only the offline pass is expected to report that it was answered from the device's
            // copy.
            assertEquals(on, !online, secondPage.isOnCachedData());
            // Only events priced over 12 enter the sum, which is expected to be 60.
            assertEquals(on + "SUM of prices over 12", 60.0, aggregate(where("price", AdvancedSearchCondition.GREATER, "12", "AND"), "SUM(<price>)"), 1e-9);
            // The whole seeded table feeds both SUM and COUNT(*); with three events the expected
            // average is 70 / 3. The looser tolerance allows for the result coming back as text.
            assertEquals(on + "average price", 70.0 / 3, aggregate(null, "SUM(<price>) / COUNT(*)"), 1e-4);
            // The near helper passes the point and a distance of 0.1 as variables; two events are
            // expected inside that range.
            assertEquals(on + "events within 100 m of Gill Coliseum", 2.0, aggregate(near("44.5614,-123.2798", "0.1"), "COUNT(*)"), 1e-9);
        }
    }

    @Test
    public void relationshipsLinkEventsToTheVenuesCopiedToTheDevice() throws Exception {
        AppHost.setOnline(false);
        SelectDataQuery allVenues = query(8, Collections.<WhereItem>emptyList(), "name");
        // The venues arrive on the device by copying, so the test waits until at least two are
        // counted locally before selecting them offline.
        host.waitFor(() -> manager.getDatasourceTotalCount(8) >= 2, "the venues copied on the first run");
        DataSourceSelectResult venues = manager.selectSync(allVenues);
        assertEquals("copied once", Arrays.asList("Gill Coliseum", "Reser Stadium"), names(venues));
        // The relationship lookups below run online again.
        AppHost.setOnline(true);

        SelectDataQuery gillEvents = query(1, Collections.<WhereItem>emptyList(), "title");
        // With venues sorted by name, item 0 is Gill Coliseum. Setting it as the parent limits the
        // events to those linked to it.
        gillEvents.setParentDataSourceItem(venues.getItems().get(0));
        assertEquals("one to many", Arrays.asList("Basketball tip-off", "Volleyball vs. Washington"),
                titles(manager.selectSync(gillEvents)));

        DatasourceItem football = manager.selectSync(query(1, Collections.singletonList(
                where("category", AdvancedSearchCondition.EQUALS, "Football", "AND")), null)).getItems().get(0);
        // The one-to-one lookup goes from a football event to its record in data source 8, the
        // venues.
        assertEquals("one to one", Arrays.asList("Reser Stadium"), names(DataSourceUtils.getOneToOneDatasourceItemSync(8, football, null)));
    }

    @Test
    public void anUpdateByKeyWritesTheRecordsFieldsButNotItsSystemFields() throws Exception {
        SelectDataQuery football = query(1, Collections.singletonList(
                where("category", AdvancedSearchCondition.EQUALS, "Football", "AND")), null);
        DatasourceItem game = manager.selectSync(football).getItems().get(0);
        // The values are copied into a new map, so the edits below never touch the item's own raw
        // values.
        Map<String, String> values = new LinkedHashMap<>(game.getRawValues());
        values.put("description", "Kick-off at noon");
        // The deleted flag is set to "1" in the update, and the test then checks that this system
        // field was not written.
        values.put(DataField.IS_DELETED, "1");
        assertTrue(manager.update(1, game.getPrimaryKey(), values).isSuccess());

        // The cache is cleared so that the reread item reflects what the update stored.
        manager.clearCache();
        DatasourceItem updated = manager.selectSync(football).getItems().get(0);
        assertEquals("Kick-off at noon", updated.getRawValues().get("description"));
        assertFalse(updated.isSnappiiIsDeleted());
    }

    @Test
    public void aPackedRequestRunsSeveralQueriesInOneAndARefusedQueryFails() throws Exception {
        AddDataQuery add = new AddDataQuery();
        add.setDataSourceId(1);
        add.setValues(Collections.singletonMap("title", "Swim meet"));
        // A LinkedHashMap keeps "added" ahead of "all" in iteration order. The select's expected
        // four titles include the new "Swim meet".
        Map<String, DataQueryBase> queries = new LinkedHashMap<>();
        queries.put("added", add);
        queries.put("all", query(1, Collections.<WhereItem>emptyList(), "title"));
        DataSourcePackedRequestResult packed = manager.packedRequest(queries);
        assertTrue(packed.isSuccess());
        String key = ((DataSourceAddResult) packed.getResults().get("added")).getSnappiiPrimaryKey();
        assertEquals(Arrays.asList("Basketball tip-off", "Football home opener", "Swim meet", "Volleyball vs. Washington"),
                titles((DataSourceSelectResult) packed.getResults().get("all")));
        // The stub server's records for data source 1, keyed by primary key with their titles,
        // confirm that the add reached the server under the returned key.
        assertEquals("Swim meet", server.records(1, DataField.PRIMARY_KEY, "title").get(key));
        SelectDataQuery count = query(1, Collections.<WhereItem>emptyList(), null);
        count.setAggregateFunction(AggregateFunction.fromString("COUNT(*)"));
        queries.clear();
        // The second packed request removes the added record by primary key and counts what
        // remains. One row is affected and the count returns to the three seeded events.
        queries.put("removed", RemoveDataQuery.createForValues(1, DataField.PRIMARY_KEY, Collections.singletonList(key)));
        queries.put("count", count);
        packed = manager.packedRequest(queries);
        assertEquals(1, ((DataSourceRemoveResult) packed.getResults().get("removed")).getAffected());
        // An aggregate comes back as one item whose "result" raw value holds the number as text.
        assertEquals("3", ((DataSourceSelectResult) packed.getResults().get("count")).getItems().get(0).getRawValues().get("result"));

        SelectDataQuery refused = query(1, Collections.<WhereItem>emptyList(), null);
        // A formula using % is expected to fail the select, with an error message instead of
        // items.
        refused.setAggregateFunction(AggregateFunction.fromString("SUM(<price>) % 7"));
        DataSourceSelectResult answer = manager.selectSync(refused);
        assertFalse(answer.isSuccess());
        assertTrue(answer.getErrorMessage(), answer.getErrorMessage().contains("Unsupported aggregate formula"));
    }

    @Test
    public void aDynamoDbDataSourceIsScannedWithItsFilter() throws Exception {
        DataSource gateScans = SnappiiApplication.getConfig().getDataSourceById(9);
        SelectDataQuery busy = new SelectDataQuery();
        busy.setDataSourceId(9);
        // The filter keeps scans with fans >= 120, so a gate with exactly 120 is included, as
        // "North120" shows.
        busy.setWhereItems(Collections.singletonList(new WhereItem(gateScans.getFieldById("fans"),
                AdvancedSearchCondition.GREATER_OR_EQUAL, "120", "AND")));
        List<String> gates = new ArrayList<>();
        for (DatasourceItem item : manager.selectSync(busy).getItems()) {
            // Each entry joins the gate's text with its fans count, for example "North" and "310"
            // become "North310".
            gates.add(item.getValues().get("gate").getTextValue() + item.getValues().get("fans").getTextValue());
        }
        assertEquals(Arrays.asList("North120", "North310"), gates);
    }

    private WhereItem where(String fieldId, AdvancedSearchCondition condition, String value, String comparator) {
        return new WhereItem(events.getFieldById(fieldId), condition, value, comparator);
    }

    private WhereItem near(String location, String kilometres) {
        Map<String, String> vars = new LinkedHashMap<>();
        vars.put("location", location);
        vars.put("distance", kilometres);
        return new WhereItem(events.getFieldById("location"), AdvancedSearchCondition.WITHIN_X_MILES, vars, "AND");
    }

    /**
     * A null sortField means date descending; any other field sorts ascending. The sort option is
     * marked checked, and it is the query's only sort option.
     */
    private static SelectDataQuery query(int dataSourceId, List<WhereItem> where, String sortField) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setWhereItems(where);
        SortOption sort = new SortOption();
        sort.setFieldId(sortField != null ? sortField : "date");
        sort.setSortType(sortField != null ? SortOption.ASC : SortOption.DESC);
        sort.setChecked(true);
        query.setSortOptions(Collections.singletonList(sort));
        return query;
    }

    /**
     * Changes and returns the same query object rather than a copy.
     */
    private static SelectDataQuery page(SelectDataQuery query, int start) {
        query.setPageSize(1);
        query.setStart(start);
        return query;
    }

    /**
     * A null where means no filter. The aggregate is read back from the first item's "result"
     * value and parsed as a double.
     */
    private double aggregate(WhereItem where, String formula) throws Exception {
        SelectDataQuery query = query(1, where != null ? Collections.singletonList(where) : Collections.<WhereItem>emptyList(), null);
        query.setAggregateFunction(AggregateFunction.fromString(formula));
        return Double.parseDouble(manager.selectSync(query).getItems().get(0).getRawValues().get("result"));
    }

    private static List<String> titles(DataSourceSelectResult result) {
        return field(result, "title");
    }

    private static List<String> names(DataSourceSelectResult result) {
        return field(result, "name");
    }

    /**
     * Collects the field's raw value from each item, in the order the result lists them.
     */
    private static List<String> field(DataSourceSelectResult result, String fieldId) {
        List<String> values = new ArrayList<>();
        for (DatasourceItem item : result.getItems()) {
            values.add(item.getRawValues().get(fieldId));
        }
        return values;
    }
}
