package com.solrafen.snappii.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.activities.StartActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SMoreTabView;
import com.solrafen.snappii.ui.view.SView;
import com.xfusion_media.oregon_athletics.R;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Plays the Android system for the app under Robolectric: launches StartActivity, then starts
 * each activity and service the app asks for, while the app's threads and the main looper run.
 */
public final class AppHost {

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    private final List<Request> outside = new ArrayList<>();
    private final Map<Activity, Request> callers = new HashMap<>();
    private int startId;

    public static AppHost launch() {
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
            Request request = new Request(activities.get(activities.size() - 1), intent);
            if (intent.getComponent() == null) {
                outside.add(request);
                continue;
            }
            activities.add(Robolectric.buildActivity(classOf(intent, Activity.class), intent).setup());
            callers.put(current(), request);
        }
        returnFinishedActivities();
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
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            if (activity.isFinishing() && activities.size() > 1) {
                activities.remove(controller);
                Request request = callers.remove(activity);
                if (request != null && activities.contains(request.caller)) {
                    deliver(request, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
                controller.pause().stop().destroy();
            }
        }
    }

    private void deliver(Request request, int resultCode, Intent data) {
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
        Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) && offered != null ? offered : intent;
    }

    /** How many intents the app has sent to other apps so far. */
    public int outsideIntentCount() {
        return outside.size();
    }

    /** Answers the newest outside intent as that app would, with a result for its caller. */
    public void answer(int resultCode, Intent data) {
        lastOutsideIntent();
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
        tap(tabs.getChildTabViewAt(tabs.getTabCount() - 1));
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
        waitFor(() -> first(current().getWindow().getDecorView(), test) != null, what);
        return first(current().getWindow().getDecorView(), test);
    }

    /** The first shown view under root that passes the test, depth first; null when none does. */
    private static View first(View view, Predicate<View> test) {
        if (view.isShown() && test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the current screen shows the control with that id, and returns its view. */
    @SuppressWarnings("unchecked")
    public <T extends View> T control(String controlId) {
        return (T) waitForShown(view -> view instanceof SView && controlId.equals(((SView<?>) view).getControlId()),
                "control " + controlId);
    }

    /** Touches the view and lifts the finger, as a tap on the screen does. */
    public void tap(View view) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        pump();
    }

    /** Types the text into the text field of the control with that id, and pauses a second. */
    public void enterText(String controlId, String text) {
        EditText field = find(control(controlId), EditText.class);
        field.requestFocus();
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        pump();
    }

    /** Taps the control with that id. */
    public void click(String controlId) {
        control(controlId).performClick();
        pump();
    }

    /** Taps the action bar's menu item with that title (case ignored). */
    public void clickMenu(String title) {
        waitForShown(view -> view.getClass().getSimpleName().equals("ActionMenuItemView")
                && title.equalsIgnoreCase(String.valueOf(((TextView) view).getText())), "menu item " + title).performClick();
        pump();
    }

    /**
     * A launch starts a new process: the libraries' process-wide singletons, which outlive a test
     * here, start empty (no receivers or subscribers of an earlier launch's screens).
     */
    private static void freshProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** Taps the shown button with that text on the current screen. */
    public void clickButton(String text) {
        waitForShown(view -> view instanceof Button && text.contentEquals(((Button) view).getText()), "button " + text)
                .performClick();
        pump();
    }

    /** The first shown view of that type under root; fails when there is none. */
    public static <T> T find(View root, Class<T> type) {
        View found = first(root, view -> type.isInstance(view));
        if (found == null) {
            throw new AssertionError("No " + type.getSimpleName() + " in " + root);
        }
        return type.cast(found);
    }
}
