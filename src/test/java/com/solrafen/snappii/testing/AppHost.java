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
            start(intent);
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

    /**
     * Taps a notification: its intent is sent, after the services that stopped themselves end;
     * one with FLAG_ACTIVITY_CLEAR_TASK first closes the open activities, as the system does.
     */
    public void tap(PendingIntent action) throws PendingIntent.CanceledException {
        if ((shadowOf(action).getSavedIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : activities) {
                controller.pause().stop().destroy();
            }
            activities.clear();
        }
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
        activities.get(activities.size() - 1).pause().resume();
        pump();
    }

    private final List<Intent> toOtherApps = new ArrayList<>();

    /** Starts the app's own activity; an intent for another app (no component) is kept. */
    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            toOtherApps.add(intent);
        } else {
            activities.add(Robolectric.buildActivity(classOf(intent, Activity.class), intent).setup());
        }
    }

    /** The intents the app sent to other apps (mail, dialer, browser...), oldest first. */
    public List<Intent> toOtherApps() {
        return toOtherApps;
    }

    /** The view the current activity shows for the control with this id (an SView), or null. */
    public View controlView(String controlId) {
        return findControlView(current().getWindow().getDecorView(), controlId);
    }

    private static View findControlView(View view, String controlId) {
        if (view instanceof com.solrafen.snappii.ui.view.SView
                && controlId.equals(((com.solrafen.snappii.ui.view.SView<?>) view).getControlId())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findControlView(group.getChildAt(i), controlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Answers the current activity's last startActivityForResult as the other app would: the
     * activity pauses, gets the result, and resumes.
     */
    public void answerActivity(int resultCode, Intent data) {
        ActivityController<? extends Activity> controller = activities.get(activities.size() - 1);
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.pause();
        shadowOf(controller.get()).receiveResult(started.intent, resultCode, data);
        controller.resume();
        pump();
    }

    /** Lets the given time pass on the main looper's clock (debounced edits, delayed posts). */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    /** The shown view of the control with this id on the current screen, or null. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String controlId) {
        return (T) find(current().getWindow().getDecorView(),
                v -> v instanceof com.solrafen.snappii.ui.view.SView
                        && controlId.equals(((com.solrafen.snappii.ui.view.SView<?>) v).getControlId()));
    }

    /** The shown text view with this text on the current screen, or null. */
    public View withText(String text) {
        return find(current().getWindow().getDecorView(),
                v -> v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText()));
    }

    private static View find(View root, java.util.function.Predicate<View> test) {
        if (!root.isShown()) {
            return null;
        }
        if (test.test(root)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the text into the input's field as the keyboard does, replacing what it held. */
    public void type(View input, String text) {
        android.widget.EditText field = (android.widget.EditText) find(input, v -> v instanceof android.widget.EditText);
        field.requestFocus();
        field.selectAll();
        android.view.inputmethod.InputConnection keyboard =
                field.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
        keyboard.setComposingText(text, 1);
        keyboard.finishComposingText();
        advance(800);
    }
}
