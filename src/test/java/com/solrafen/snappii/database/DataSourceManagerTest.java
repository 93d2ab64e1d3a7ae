package com.solrafen.snappii.database;

import static org.junit.Assert.assertEquals;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataSourceManagerTest {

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
    public void explore() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        Thread.sleep(3000);
        host.pump();
        DataSourceManager manager = DataSourceManager.getInstance();
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(4);
        DataSourceSelectResult result = manager.selectSync(query);
        for (DatasourceItem item : result.getItems()) {
            System.out.println("VENUE " + item.getRawValues());
        }
        query = new SelectDataQuery();
        query.setDataSourceId(4);
        result = manager.selectSync(query, DataSourceType.GLOBAL);
        for (DatasourceItem item : result.getItems()) {
            System.out.println("GVENUE " + item.getRawValues());
        }
        query = new SelectDataQuery();
        query.setDataSourceId(1);
        result = manager.selectSync(query);
        DatasourceItem event = result.getItems().get(0);
        System.out.println("EVENT " + event.getRawValues());
        DataSourceSelectResult venue = DataSourceUtils.getOneToOneDatasourceItemSync(4, event, null);
        System.out.println("ONE " + (venue == null ? null : venue.getItems().size()));
        query = new SelectDataQuery();
        query.setDataSourceId(5);
        result = manager.selectSync(query);
        for (DatasourceItem item : result.getItems()) {
            System.out.println("DYN " + item.getRawValues() + " " + item.getValues());
        }
    }
}
