package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * What the formula managers build from the sample Feedback form, and what its formulas give: a
 * change reruns only the formulas that read it; results go to the value, show and enable
 * listeners; default formulas are only the defaults that are formulas.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlValueFormulasManagerTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /**
     * Sorted by control id, so toString gives a stable order to compare against.
     */
    private final TreeMap<String, Object> results = new TreeMap<>();
    private SFormValue values;

    /**
     * Sets a value as the user would, then feeds it to the manager. The results map is cleared
     * first, so afterwards it holds only what this one change recomputed. The empty flag follows
     * the text, so "" is an empty value.
     */
    private void set(ControlValueFormulasManager manager, String controlId, String text) {
        SValue value = values.getValueByControlId(controlId);
        value.setTextValue(text);
        value.setEmpty(text.isEmpty());
        results.clear();
        manager.onValueUpdated(value);
    }

    /**
     * Enables the manager and sends every listener's output to the results map; the three-argument
     * listener drops its field and keeps the value.
     */
    private void listenTo(ControlValueFormulasManager manager) {
        manager.setEnabled(true);
        manager.setListeners(results::put, results::put, (id, field, value) -> results.put(id, value),
                results::put, results::put);
    }

    @Test
    public void formulasRunWhenWhatTheyReadChangesAndReachTheirGoals() {
        AppHost.launch().waitForActivity(TabBottomAppActivity.class);
        List<Control> controls = new ArrayList<>();
        // The form's controls span several pages; the manager gets them all in one list.
        for (List<Control> page : SnappiiApplication.getConfig().getControlById("feedback").getPages()) {
            controls.addAll(page);
        }
        values = new SFormValue("feedback");
        for (Control control : controls) {
            values.addControlValue(SValueFactory.createControlValue(control, null));
        }
        ControlValueFormulasManager manager = new ControlValueFormulasManager(controls, values);
        listenTo(manager);

        // Tickets feed the total (a number) and the hint's show formula; an empty number counts as 0.
        set(manager, "tickets", "3");
        // With the price's default of 12.50: 3 × 12.50 = 37.5.
        assertEquals("{total=37.5, total_hint=true}", results.toString());
        set(manager, "tickets", "");
        // Empty tickets count as 0: 0 × 12.50 = 0, and the hint hides.
        assertEquals("{total=0, total_hint=false}", results.toString());
        set(manager, "price", "2");
        // Only the total reads the price, so the hint is not rerun: 0 × 2 = 0.
        assertEquals("{total=0}", results.toString());

        // A yes/no input reads as true or false: the teams are enabled when it is not a first visit.
        set(manager, "firstVisit", "yes");
        assertEquals("{teams=false}", results.toString());
        set(manager, "firstVisit", "no");
        assertEquals("{teams=true}", results.toString());

        // An inverted show formula hides while it holds; one that can't be read hides either way.
        controls.add(label("banner", "<tickets> > 5"));
        controls.add(label("broken", "<tickets> >"));
        // The labels were added after the first manager was built, so a new one is needed to read
        // their formulas.
        manager = new ControlValueFormulasManager(controls, values);
        listenTo(manager);
        set(manager, "tickets", "9");
        // 9 > 5 holds, so the inverted banner hides; the total is 9 × 2 = 18.
        assertEquals("{banner=false, broken=false, total=18, total_hint=true}", results.toString());
        set(manager, "tickets", "2");
        // 2 > 5 fails, so the banner shows; the total is 2 × 2 = 4.
        assertEquals("{banner=true, broken=false, total=4, total_hint=true}", results.toString());

        // Only a default that is a formula is computed: the visit date's TODAY(), not the price's 12.50.
        DefaultValueFormulasManager defaults = new DefaultValueFormulasManager(controls, values);
        listenTo(defaults);
        results.clear();
        defaults.recalculateAll();
        // Today's date in MM/dd/yyyy is the only result; the price's plain 12.50 gives none.
        assertEquals("{visitDate=" + new SimpleDateFormat("MM/dd/yyyy").format(new Date()) + "}", results.toString());
    }

    private static Label label(String controlId, String hideFormula) {
        Label label = new Label(new SnappiiButton());
        label.setControlId(controlId);
        Formula formula = new Formula(hideFormula);
        formula.setInverted(true);
        label.setViewingFormula(formula);
        return label;
    }
}
