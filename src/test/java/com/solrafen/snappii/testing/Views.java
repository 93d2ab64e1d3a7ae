package com.solrafen.snappii.testing;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds what a screen shows, as a user sees it: only views that are shown count.
 */
public final class Views {

    private Views() {
    }

    /** The first shown text view with exactly this text, or null. */
    public static View find(View view, String text) {
        for (View candidate : all(view, TextView.class)) {
            if (text.contentEquals(((TextView) candidate).getText())) {
                return candidate;
            }
        }
        return null;
    }

    public static View first(View view, Class<?> type) {
        List<View> found = all(view, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The shown views of the type, top down. */
    public static List<View> all(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        collect(view, type, found);
        return found;
    }

    private static void collect(View view, Class<?> type, List<View> out) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    /** The first label of each cell of the first shown list, top down. */
    public static List<String> titles(View root) {
        List<String> titles = new ArrayList<>();
        View list = first(root, RecyclerView.class);
        for (int i = 0; list != null && i < ((ViewGroup) list).getChildCount(); i++) {
            View label = first(((ViewGroup) list).getChildAt(i), TextView.class);
            titles.add(label != null ? ((TextView) label).getText().toString() : "");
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
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return (ViewGroup) view;
    }

    /** Types into the shown text inputs, top down; null leaves an input as it is. */
    public static void fill(View root, String... texts) {
        List<View> inputs = all(root, AutoCompleteTextView.class);
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                ((TextView) inputs.get(i)).setText(texts[i]);
            }
        }
    }
}
