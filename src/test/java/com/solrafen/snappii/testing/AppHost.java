package com.solrafen.snappii.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.MoreTabControl;
import com.solrafen.snappii.ui.activities.StartActivity;
import com.solrafen.snappii.ui.view.SView;
import com.xfusion_media.oregon_athletics.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Plays the Android system for the app under Robolectric: launches StartActivity, then starts
 * each activity and service the app asks for, while the app's threads and the main looper run.
 */
public final class AppHost {

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    private int startId;

    public static AppHost launch() {
        AppHost host = new AppHost();
        host.activities.add(Robolectric.buildActivity(StartActivity.class).setup());
        return host;
    }

    /** The newest activity the app started. */
    public Activity current() {
        return activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForActivity(Class<T> type) {
        waitFor(() -> type.isInstance(current()), type.getSimpleName() + " to start");
        return (T) current();
    }

    public void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        pump();
    }

    /** Runs what is due on the main looper and starts what the app asked for since. */
    public void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            Service service = Robolectric.buildService(classOf(intent, Service.class), intent).create().get();
            service.onStartCommand(intent, 0, ++startId);
            services.add(service);
        }
        while ((intent = app.getNextStartedActivity()) != null) {
            activities.add(Robolectric.buildActivity(classOf(intent, Activity.class), intent).setup());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> Class<? extends T> classOf(Intent intent, Class<T> base) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes what the current activity shows to target/screens/NAME.png. */
    public File screenshot(String name) throws IOException {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens the tab with this title: from the tab bar, else from the More tab's list. */
    public void openTab(String title) {
        TabWidget tabs = current().findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_title)).getText())) {
                tap(tabs.getChildTabViewAt(i));
                return;
            }
        }
        tap(tabs.getChildTabViewAt(tabs.getTabCount() - 1));
        ListView more = find(ListView.class, "More tab list");
        for (int i = 0; i < more.getCount(); i++) {
            if (title.equals(((Control) more.getItemAtPosition(i)).getName())) {
                more.performItemClick(null, i, i);
                pump();
                return;
            }
        }
        throw new AssertionError("No tab " + title);
    }

    /** Touches a view as a finger does: down, then up (a tab's own touch listener sees both). */
    public void tap(View view) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        pump();
    }

    /** The shown view of the control with this id in the current activity. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String controlId) {
        View found = search(current().getWindow().getDecorView(),
                v -> v instanceof SView && controlId.equals(((SView<?>) v).getControlId()) && v.isShown());
        if (found == null) {
            throw new AssertionError("No view shown for control " + controlId);
        }
        return (T) found;
    }

    /** The first shown view of this type in the current activity. */
    public <T extends View> T find(Class<T> type, String what) {
        View found = search(current().getWindow().getDecorView(), v -> type.isInstance(v) && v.isShown());
        if (found == null) {
            throw new AssertionError("No " + what + " shown");
        }
        return type.cast(found);
    }

    /** Types into the text field of a control, then lets a second pass as a user does. */
    public void type(String controlId, String text) {
        EditText field = (EditText) search(view(controlId), v -> v instanceof EditText);
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pump();
    }

    /** Clicks the view of a control. */
    public void click(String controlId) {
        View button = view(controlId);
        button.performClick();
        pump();
    }

    private static View search(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = search(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row of the preference with this key on the current settings screen. */
    public void clickPreference(String key) {
        ListView list = find(ListView.class, "preference list");
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                pump();
                return;
            }
        }
        throw new AssertionError("No preference " + key);
    }

    /** The titles of the tabs the user can open: the tab bar's, with the More tab's list in place of it. */
    public List<String> tabTitles() {
        TabWidget tabs = current().findViewById(android.R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_title)).getText().toString());
        }
        Control more = SnappiiApplication.getConfig().getControlById("more-tab-control");
        if (titles.remove("More")) {
            for (Control tab : ((MoreTabControl) more).getControls()) {
                titles.add(tab.getName());
            }
        }
        return titles;
    }

    /** Clicks the shown button with this text (a button whose control id is made at parse time). */
    public void clickText(String text) {
        View button = search(current().getWindow().getDecorView(),
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown());
        if (button == null) {
            throw new AssertionError("No button " + text + " shown");
        }
        button.performClick();
        pump();
    }

    /** The user leaves the app: each activity it showed is paused, stopped and destroyed. */
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isDestroyed()) {
                activities.get(i).pause().stop().destroy();
            }
        }
        pump();
    }
}
