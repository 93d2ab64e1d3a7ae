package com.solrafen.snappii.testing;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Finds what a screen shows, as a user sees it: only views that are shown count.
 */
public final class Views {

    private Views() {
    }

    /** The first shown view under root that passes the test, top down; null when none does. */
    public static View first(View root, Predicate<View> test) {
        // isShown also checks the ancestors, so a hidden view hides its whole subtree.
        if (!root.isShown()) {
            return null;
        }
        if (test.test(root)) {
            return root;
        }
        // Depth first: a match under an earlier child wins over a later child itself.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = first(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first shown text view with exactly this text, or null. */
    public static View find(View view, String text) {
        return first(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first shown view of the type, or null. */
    public static <T> T first(View view, Class<T> type) {
        return type.cast(first(view, type::isInstance));
    }

    /** The shown views of the type, top down. */
    public static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> out) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    /** The first label of each cell of the first shown list, top down. */
    public static List<String> titles(View root) {
        List<String> titles = new ArrayList<>();
        View list = first(root, RecyclerView.class);
        // Only cells the RecyclerView has laid out as children count; a cell with no shown text
        // gives "".
        for (int i = 0; list != null && i < ((ViewGroup) list).getChildCount(); i++) {
            TextView label = first(((ViewGroup) list).getChildAt(i), TextView.class);
            titles.add(label != null ? label.getText().toString() : "");
        }
        return titles;
    }

    /** Waits until the first shown list's cells show these titles, top down. */
    public static void waitForTitles(AppHost host, View root, String... titles) {
        host.waitFor(() -> titles(root).equals(java.util.Arrays.asList(titles)),
                "the list " + java.util.Arrays.toString(titles) + " (shows " + titles(root) + ")");
    }

    /** The list cell that shows the text. */
    public static ViewGroup cell(View root, String text) {
        View view = find(root, text);
        // The text must be shown inside a RecyclerView cell; otherwise the climb fails with an
        // exception.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return (ViewGroup) view;
    }

    /** Types into the shown text inputs, top down; null leaves an input as it is. */
    public static void fill(View root, String... texts) {
        List<AutoCompleteTextView> inputs = all(root, AutoCompleteTextView.class);
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                // More texts than shown inputs throws IndexOutOfBoundsException; fewer texts leave
                // the rest as they are.
                inputs.get(i).setText(texts[i]);
            }
        }
    }
}
