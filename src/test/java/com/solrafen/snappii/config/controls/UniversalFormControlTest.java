package com.solrafen.snappii.config.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.google.gson.JsonElement;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlCustomForm;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.xfusion_media.oregon_athletics.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A form shown as a button opens as its own screen and adds a team; a list of the teams
 * adds and edits them through that same form, wrapped as the list's custom add and update forms.
 */
@RunWith(RobolectricTestRunner.class)
public class UniversalFormControlTest {

    /**
     * One server for the whole class; teams() reads the items it holds.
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
    public void aFormButtonAndAListsCustomFormsAddAndEditTeams() throws Exception {
        AppHost host = AppHost.launch();
        TabBottomAppActivity main = host.waitForActivity(TabBottomAppActivity.class);
        // Lets the first screen settle before its views are looked up.
        host.advance(800);

        // The form behind the button opens as a screen of its own and closes once it is sent.
        host.view("suggest_team").performClick();
        host.advance(800);
        assertEquals("Suggest a team", main.getActionBar().getTitle());
        assertEquals(UniversalFormControl.class, ((FormView) host.view("suggest_team")).getControl().getClass());
        // An empty sport is saved as an empty string, which teams() shows as "Beavers Baseball/".
        send(host, "Beavers Baseball", "");
        assertNotNull(host.view("feedback"));
        // The three seeded teams come first, and the added one follows them.
        assertEquals("[Beavers Football/Football, Beavers Basketball/Basketball, Beavers Volleyball/Volleyball, "
                + "Beavers Baseball/]", teams());

        // The list adds a team through the same form, as its custom add form.
        host.withText("Teams").performClick();
        host.waitFor(() -> host.withText("Beavers Baseball") != null, "the teams list");
        host.withText("Add").performClick();
        host.advance(800);
        // Wrapped by the list, the form gets its own id and control class instead of
        // UniversalFormControl.
        FormView add = host.view("suggest_team_add");
        assertEquals(AdvancedControlCustomForm.class, add.getControl().getClass());
        send(host, "Beavers Softball", "Softball");
        host.waitFor(() -> host.withText("Beavers Softball") != null, "the new team in the list");

        // Edit opens the same form filled with the team; what is sent updates that team.
        host.withText("Edit").performClick();
        host.advance(800);
        // The row's edit button sits two levels above the title text.
        View row = (View) host.withText("Beavers Baseball").getParent().getParent();
        row.findViewById(R.id.edit_button).performClick();
        host.advance(800);
        assertNotNull(host.view("suggest_team_update"));
        // The update form opens filled with the chosen team's values.
        assertEquals("Beavers Baseball", ((SEditTextView) host.view("team_name")).getText().toString());
        host.type(host.view("team_sport"), "Baseball");
        host.view("suggest_submit").performClick();
        // The update form is waited on by its own id, because its fields can outlive it.
        host.waitFor(() -> host.view("suggest_team_update") == null, "the update form to close");
        assertEquals("[Beavers Football/Football, Beavers Basketball/Basketball, Beavers Volleyball/Volleyball, "
                + "Beavers Baseball/Baseball, Beavers Softball/Softball]", teams());
    }

    private static void send(AppHost host, String name, String sport) {
        host.type(host.view("team_name"), name);
        host.type(host.view("team_sport"), sport);
        host.view("suggest_submit").performClick();
        // The form closes only after a successful submit.
        host.waitFor(() -> host.view("team_name") == null, "the form to close");
    }

    /** The Teams items the server holds, as name/sport. */
    private static String teams() {
        List<String> teams = new ArrayList<>();
        // The server keeps items by data source id; "3" holds the Teams items.
        for (JsonElement item : server.state().getAsJsonObject("items").getAsJsonArray("3")) {
            teams.add(item.getAsJsonObject().get("name").getAsString() + "/" + item.getAsJsonObject().get("sport").getAsString());
        }
        return teams.toString();
    }
}
