package com.solrafen.snappii.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.solrafen.snappii.ui.activities.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
            if (intent.getComponent() == null) {
                outside.add(intent);
                continue;
            }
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

    /** Opens the tab with this title, from the tab bar or else from the More list. */
    public void openTab(String title) {
        android.widget.TabWidget tabs = ((android.widget.TabHost) current().findViewById(android.R.id.tabhost)).getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (findText(tabs.getChildTabViewAt(i), title) != null) {
                tabs.getChildTabViewAt(i).performClick();
                pump();
                return;
            }
        }
        tabs.getChildTabViewAt(tabs.getTabCount() - 1).performClick();
        pump();
        click(title);
    }

    /** Clicks the shown view with this text (a list row is clicked as its list's item). */
    public void click(String text) {
        View view = findText(current().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("Nothing shows \"" + text + "\"");
        }
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                pump();
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        pump();
    }

    /** The first shown view under root with exactly this text, or null. */
    public static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown views of this type in the current activity, in layout order. */
    public <T> List<T> findAll(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(current().getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private final List<Intent> outside = new ArrayList<>();

    /** What the app asked other apps to do (intents naming no class of its own), oldest first. */
    public List<Intent> outsideIntents() {
        return outside;
    }

    /**
     * Hands each activity started for a result that has finished (the scanner, a picker...) back
     * to the activity that asked for it, as the system does: the asker pauses, gets the result
     * and resumes.
     */
    public void returnResults() {
        pump();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked;
        while ((asked = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            for (int i = activities.size() - 1; i > 0; i--) {
                ActivityController<? extends Activity> answer = activities.get(i);
                if (answer.get().isFinishing() && answer.get().getIntent().filterEquals(asked.intent)) {
                    activities.remove(i);
                    ActivityController<? extends Activity> asker = activities.get(i - 1);
                    for (int k = i - 1; k > 0 && asker.get().isFinishing(); k--) {
                        asker = activities.get(k - 1);
                    }
                    asker.pause();
                    shadowOf(asker.get()).receiveResult(asked.intent, shadowOf(answer.get()).getResultCode(),
                            shadowOf(answer.get()).getResultIntent());
                    asker.resume();
                    answer.destroy();
                    break;
                }
            }
        }
        pump();
    }

    /** Waits until the current activity shows this text; returns the view showing it. */
    public View waitForText(String text) {
        waitFor(() -> findText(current().getWindow().getDecorView(), text) != null, "\"" + text + "\" to show");
        return findText(current().getWindow().getDecorView(), text);
    }

    /** A GPS fix at this point, a little after the last one (the system's location service). */
    public void moveTo(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        pump();
    }

    /** Signs in on the Login tab: its first two fields get the e-mail and the password. */
    public void login(String email, String password) {
        openTab("Login");
        List<android.widget.EditText> fields = findAll(android.widget.EditText.class);
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        click("Login");
        waitFor(() -> com.solrafen.snappii.SnappiiApplication.getInstance().getUserInfo().getId() != null
                && com.solrafen.snappii.SnappiiApplication.getInstance().getUserInfo().getId() > 0, "the login");
    }

    /** Fires every alarm the app has set (the system's alarm clock, time having come). */
    public void fireAlarms() throws android.app.PendingIntent.CanceledException {
        android.app.AlarmManager alarms = (android.app.AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarm.operation.send();
        }
        pump();
    }
}
