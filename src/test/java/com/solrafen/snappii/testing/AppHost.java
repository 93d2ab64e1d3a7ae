package com.solrafen.snappii.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.solrafen.snappii.ui.activities.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.MoreTabControl;
import com.solrafen.snappii.ui.view.SView;
import com.xfusion_media.oregon_athletics.R;
import java.time.Duration;
import java.util.function.Predicate;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.TabHost;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SMoreTabView;
import de.greenrobot.event.EventBus;
import org.robolectric.util.ReflectionHelpers;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the Android system for the app under Robolectric: launches StartActivity, then starts
 * each activity and service the app asks for, while the app's threads and the main looper run.
 */
public final class AppHost {

    /**
     * Activities the app opened, oldest first. The last one is current.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Started services are kept so tap can end those that stopped themselves.
     */
    private final List<Service> services = new ArrayList<>();
    /**
     * Each start gets a new id from 1 upward, as the system gives, so stopSelf with an id can tell
     * starts apart.
     */
    private int startId;
    private final List<Request> outside = new ArrayList<>();
    /**
     * The request behind each of the app's own activities, so its result goes back to the screen
     * that asked.
     */
    private final Map<Activity, Request> callers = new HashMap<>();

    public static AppHost launch() {
        // Cleared before the first activity is built, so that activity registers into new
        // instances.
        freshProcess();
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
        // Twenty seconds of wall-clock time, since the app's own threads run in real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Pumping and then sleeping lets both the main looper and the background threads move
            // on between checks.
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pump so work the met condition set off is done before the caller goes on.
        pump();
    }

    /** Runs what is due on the main looper and starts what the app asked for since. */
    public void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Idled first so that posted code can queue the starts handled below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            // Services are created and started at once, before activities, each with the next
            // start id.
            Service service = Robolectric.buildService(classOf(intent, Service.class), intent).create().get();
            service.onStartCommand(intent, 0, ++startId);
            services.add(service);
        }
        while ((intent = app.getNextStartedActivity()) != null) {
            start(intent);
        }
        returnFinishedActivities();
        // Runs what the starts and lifecycle calls posted.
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
        View root = screen();
        // At least 1×1, since a bitmap cannot have zero size and a view not yet laid out measures
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the folder is made if missing.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Taps a notification: its intent is sent, after the services that stopped themselves end;
     * one with FLAG_ACTIVITY_CLEAR_TASK first closes the open activities, as the system does.
     */
    public void tap(PendingIntent action) throws PendingIntent.CanceledException {
        // The clear-task flag is read from the pending intent's saved intent.
        if ((shadowOf(action).getSavedIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : activities) {
                controller.pause().stop().destroy();
            }
            activities.clear();
        }
        // Self-stopped services end before the intent is sent, so the notification's target starts
        // from a clean state.
        for (Iterator<Service> it = services.iterator(); it.hasNext(); ) {
            Service service = it.next();
            if (shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                it.remove();
            }
        }
        action.send();
        pump();
    }

    /** An item of the current activity's options menu, as the app makes and shows it. */
    public MenuItem menuItem(int id) {
        // A fresh menu on each call, filled and prepared by the activity as it would be for
        // display.
        Menu menu = new RoboMenu(current());
        current().onCreateOptionsMenu(menu);
        current().onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /**
     * Ends the activities that finished, as the system does, and brings the one now on top back
     * to the front (it pauses and resumes, as when the screen over it closes).
     */
    public void closeFinished() {
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                it.remove();
            }
        }
        // At least one activity must remain, or this get fails.
        activities.get(activities.size() - 1).pause().resume();
        pump();
    }

    /** Starts the app's own activity; an intent for another app (no component) is kept. */
    private void start(Intent intent) {
        // The first activity has no caller.
        Request request = new Request(activities.isEmpty() ? null : activities.get(activities.size() - 1), intent);
        // No component means another app's intent: kept for toOtherApps and answer, never started.
        if (intent.getComponent() == null) {
            outside.add(request);
        } else {
            activities.add(Robolectric.buildActivity(classOf(intent, Activity.class), intent).setup());
            // current() is now the new activity, which is the key for its request.
            callers.put(current(), request);
        }
    }

    /** The intents the app sent to other apps (mail, dialer, browser...), oldest first. */
    public List<Intent> toOtherApps() {
        List<Intent> intents = new ArrayList<>();
        for (Request request : outside) {
            intents.add(request.intent);
        }
        return intents;
    }

    /** Lets the given time pass on the main looper's clock (debounced edits, delayed posts). */
    public void advance(long millis) {
        // idleFor moves the looper's clock, so delayed posts due in that time run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    /** The shown view of the control with this id on the current screen, or null. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String controlId) {
        return (T) Views.first(screen(), isControl(controlId));
    }

    private static Predicate<View> isControl(String controlId) {
        return v -> v instanceof SView && controlId.equals(((SView<?>) v).getControlId());
    }

    /** The shown text view with this text on the current screen, or null. */
    public View withText(String text) {
        return Views.find(screen(), text);
    }

    /** What the current activity shows: its window's root view. */
    private View screen() {
        return current().getWindow().getDecorView();
    }

    /** Types the text into the input's field as the keyboard does, replacing what it held. */
    public void type(View input, String text) {
        // Selecting everything first makes the composed text replace the old value. The 800 ms
        // lets debounced edits fire.
        EditText field = Views.first(input, EditText.class);
        field.requestFocus();
        field.selectAll();
        android.view.inputmethod.InputConnection keyboard =
                field.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
        keyboard.setComposingText(text, 1);
        keyboard.finishComposingText();
        advance(800);
    }

    /** Touches a view as a finger does: down, then up (a tab's own touch listener sees both). */
    public void tap(View view) {
        long time = SystemClock.uptimeMillis();
        // The touch lands at the view's centre, with the up 50 ms after the down.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        pump();
    }

    /** The first shown view of this type in the current activity. */
    public <T extends View> T find(Class<T> type, String what) {
        T found = Views.first(screen(), type);
        if (found == null) {
            throw new AssertionError("No " + what + " shown");
        }
        return found;
    }

    /** Clicks the row of the enabled preference with this key on the current settings screen. */
    public Preference clickPreference(String key) {
        ListView list = find(ListView.class, "preference list");
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                if (!((Preference) item).isEnabled()) {
                    throw new AssertionError(key + " is not enabled");
                }
                // The row is clicked with a null view; the list's item-click listener gets only
                // the position.
                list.performItemClick(null, i, i);
                pump();
                return (Preference) item;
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
        // Only a tab bar with a More tab gets that tab's controls added, at the end.
        if (titles.remove("More")) {
            for (Control tab : ((MoreTabControl) more).getControls()) {
                titles.add(tab.getName());
            }
        }
        return titles;
    }

    /** The user leaves the app: each activity it showed is paused, stopped and destroyed. */
    public void close() {
        // Newest first, skipping those already destroyed, so each activity is destroyed once.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isDestroyed()) {
                activities.get(i).pause().stop().destroy();
            }
        }
        pump();
    }

    /** Clicks the shown view with this text (a list row is clicked as its list's item). */
    public void clickText(String text) {
        View view = withText(text);
        if (view == null) {
            throw new AssertionError("Nothing shows \"" + text + "\"");
        }
        // A view inside a list row is clicked as the list's item, which an ordinary click would
        // not trigger.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                pump();
                return;
            }
        }
        // Otherwise the click goes to the nearest clickable ancestor, or to the top view if none
        // is clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        pump();
    }

    /** The shown views of this type in the current activity, in layout order. */
    public <T> List<T> findAll(Class<T> type) {
        return Views.all(screen(), type);
    }

    /** Waits until the current activity shows this text; returns the view showing it. */
    public View waitForText(String text) {
        waitFor(() -> withText(text) != null, "\"" + text + "\" to show");
        return withText(text);
    }

    /** A GPS fix at this point, a little after the last one (the system's location service). */
    public void moveTo(double latitude, double longitude) {
        // A minute of looper time before each fix, so consecutive fixes are a minute apart.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The fix carries the current elapsed time as well as the wall-clock time.
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        pump();
    }

    /** Signs in on the Login tab. */
    public void login(String email, String password) {
        openTab("Login");
        enterText("login_email", email);
        enterText("login_password", password);
        click("login_submit");
        // The login counts as done only when the user id is set and above zero.
        waitFor(() -> com.solrafen.snappii.SnappiiApplication.getInstance().getUserInfo().getId() != null
                && com.solrafen.snappii.SnappiiApplication.getInstance().getUserInfo().getId() > 0, "the login");
    }

    /** The device's connection: a connected Wi-Fi network, or none at all. */
    public static void setOnline(boolean online) {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // No active network at all means offline.
        shadowOf(connectivity).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Waits until a notification shows this text. A test whose service posts one at its end waits
     * for it, so that the post does not land in the next test (the shown notifications are static).
     */
    public void waitForNotification(String text) {
        android.app.NotificationManager notifications = (android.app.NotificationManager) RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(shown ->
                text.contentEquals(shadowOf(shown).getContentText())), "the notification \"" + text + "\"");
    }

    /** Fires every alarm the app has set (the system's alarm clock, time having come). */
    public void fireAlarms() throws android.app.PendingIntent.CanceledException {
        android.app.AlarmManager alarms = (android.app.AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ALARM_SERVICE);
        // Every scheduled alarm is sent, repeating ones included, and none is taken out of the
        // list.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarm.operation.send();
        }
        pump();
    }

    /** An activity start and the screen that asked for it. */
    private static final class Request {
        final ActivityController<? extends Activity> caller;
        final Intent intent;

        Request(ActivityController<? extends Activity> caller, Intent intent) {
            this.caller = caller;
            this.intent = intent;
        }
    }

    /**
     * Closes the app's screens that finished: each hands its result to the screen that started it
     * (which pauses and resumes around it, as on a device).
     */
    private void returnFinishedActivities() {
        // A copy, because finished activities are removed inside the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            // The last activity is never closed this way.
            if (activity.isFinishing() && activities.size() > 1) {
                activities.remove(controller);
                Request request = callers.remove(activity);
                // The result is delivered only if the caller is still open.
                if (request != null && activities.contains(request.caller)) {
                    deliver(request, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
                controller.pause().stop().destroy();
            }
        }
    }

    private void deliver(Request request, int resultCode, Intent data) {
        // The caller pauses and resumes around the result, as when a screen over it closes.
        request.caller.pause();
        shadowOf(request.caller.get()).receiveResult(request.intent, resultCode, data);
        request.caller.resume();
    }

    /**
     * The newest intent the app sent to another app (camera, dialer, mail, picker...); a chooser is
     * unwrapped to the intent it offers.
     */
    public Intent lastOutsideIntent() {
        if (outside.isEmpty()) {
            throw new AssertionError("The app started no other app");
        }
        Intent intent = outside.get(outside.size() - 1).intent;
        // A chooser is answered as the intent it offers; any other intent is returned as sent.
        Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) && offered != null ? offered : intent;
    }

    /** Answers the newest outside intent as that app would, with a result for its caller. */
    public void answer(int resultCode, Intent data) {
        // Called for its check: it fails when no outside intent was sent.
        lastOutsideIntent();
        // The result goes to the screen that was current when the outside intent was sent.
        deliver(outside.get(outside.size() - 1), resultCode, data);
        pump();
    }

    /**
     * Opens the tab of that name as a user would: from the tab bar, or from the More tab's list.
     */
    public void openTab(String name) {
        Activity main = waitForActivity(TabBottomAppActivity.class);
        TabWidget tabs = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView title = tabs.getChildTabViewAt(i).findViewById(R.id.tab_title);
            if (name.contentEquals(title.getText())) {
                tap(tabs.getChildTabViewAt(i));
                return;
            }
        }
        // A name not on the bar is looked for behind the last tab, the More tab.
        tap(tabs.getChildTabViewAt(tabs.getTabCount() - 1));
        if (Views.first(screen(), SMoreTabView.class) == null) {
            // The More tab still shows a tab opened from it: a second tap returns it to its list.
            tap(tabs.getChildTabViewAt(tabs.getTabCount() - 1));
        }
        SMoreTabView more = waitForView(SMoreTabView.class);
        for (int i = 0; i < more.getCount(); i++) {
            if (name.equals(((Control) more.getItemAtPosition(i)).getName())) {
                more.performItemClick(null, i, i);
                pump();
                return;
            }
        }
        throw new AssertionError("No tab " + name);
    }

    /** Waits until the current screen shows a view of that type, and returns the first one. */
    public <T> T waitForView(Class<T> type) {
        return type.cast(waitForShown(view -> type.isInstance(view), type.getSimpleName()));
    }

    /** Waits until the current screen shows a view that passes the test, and returns the first. */
    private View waitForShown(Predicate<View> test, String what) {
        waitFor(() -> Views.first(screen(), test) != null, what);
        return Views.first(screen(), test);
    }

    /** Waits until the current screen shows the control with that id, and returns its view. */
    @SuppressWarnings("unchecked")
    public <T extends View> T control(String controlId) {
        return (T) waitForShown(isControl(controlId), "control " + controlId);
    }

    /** Types the text into the text field of the control with that id, and pauses a second. */
    public void enterText(String controlId, String text) {
        EditText field = Views.first(control(controlId), EditText.class);
        field.requestFocus();
        field.setText(text);
        // A second of looper time passes after the text is set.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        pump();
    }

    /** Taps the control with that id. */
    public void click(String controlId) {
        control(controlId).performClick();
        pump();
    }

    /** Clicks the item with that label in the list of the newest dialog. */
    public void clickItem(String label) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (label.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                pump();
                return;
            }
        }
        throw new AssertionError("No item " + label + " in " + java.util.Arrays.toString(items));
    }

    /** Taps the action bar's menu item with that title (case ignored). */
    public void clickMenu(String title) {
        // The action bar's item view is matched by class name.
        waitForShown(view -> view.getClass().getSimpleName().equals("ActionMenuItemView")
                && title.equalsIgnoreCase(String.valueOf(((TextView) view).getText())), "menu item " + title).performClick();
        pump();
    }

    /**
     * A launch starts a new process: the libraries' process-wide singletons, which outlive a test
     * here, start empty (no receivers or subscribers of an earlier launch's screens).
     */
    private static void freshProcess() {
        // Both singletons are static fields. Nulled, they are made anew on first use.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** Taps the shown button with that text on the current screen. */
    public void clickButton(String text) {
        waitForShown(view -> view instanceof Button && text.contentEquals(((Button) view).getText()), "button " + text)
                .performClick();
        pump();
    }

    /**
     * Answers the current activity's last startActivityForResult as the started screen would (one
     * of the app's own too, which answer does not cover): the activity pauses, gets the result, and
     * resumes.
     */
    public void answerActivity(int resultCode, Intent data) {
        ActivityController<? extends Activity> controller = activities.get(activities.size() - 1);
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(controller.get()).getNextStartedActivityForResult();
        // The activity pauses, gets the result and resumes, as when the screen it started closes.
        controller.pause();
        shadowOf(controller.get()).receiveResult(started.intent, resultCode, data);
        controller.resume();
        pump();
    }
}
