package com.solrafen.snappii.utils;

import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.adapters.InputHistoryItemAdapter;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The values entered before into an input, kept per control id in the app's preferences, newest
 * first and each value once.
 */
public class InputHistoryManager {

    /**
     * Upper bound on the values stored per control; addToHistory drops the oldest ones beyond it.
     */
    private static final int MAX_HISTORY_SIZE = 20;

    private InputHistoryManager() {
    }

    /**
     * Gives the view the stored history of the control, as a drop-down whose items can be removed
     * again.
     */
    public static void setInputHistory(final String controlId, final HasInputHistory view) {
        // A separate list, so removals made through the adapter do not act on the list the
        // preferences gave back.
        List<String> history = new ArrayList<>(PreferenceManager.getInstance().getHistoryForControl(controlId));
        InputHistoryItemAdapter adapter = new InputHistoryItemAdapter(getContext(view), history);
        adapter.setOnRemoveItemListener(new InputHistoryItemAdapter.onRemoveItemListener() {
            @Override
            public void itemRemoved(InputHistoryItemAdapter sender, int position) {
                // The view removes the item first, and only then are its remaining items stored,
                // so the stored history matches the drop-down after the removal.
                view.removeHistoryItem(position);
                PreferenceManager.getInstance().setHistoryForControl(controlId, view.getHistoryItems());
            }
        });
        view.setHistoryAdapter(adapter);
    }

    /**
     * Puts the value at the top of the control's stored history; a blank value is not kept.
     */
    public static void addToHistory(String controlId, String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        List<String> history = new ArrayList<>(PreferenceManager.getInstance().getHistoryForControl(controlId));
        // Removing before inserting keeps each value once and moves a repeated value to the top,
        // e.g. [b, a, c] plus "a" gives [a, b, c].
        history.remove(value);
        history.add(0, value);
        // The oldest values sit at the end, so they are the ones dropped.
        while (history.size() > MAX_HISTORY_SIZE) {
            history.remove(history.size() - 1);
        }
        PreferenceManager.getInstance().setHistoryForControl(controlId, history);
    }

    /**
     * Keeps the value now entered in the view in the stored history, and adds it to the view's
     * drop-down when it is not there yet.
     */
    public static void addInputHistory(String controlId, HasInputHistory view) {
        String value = view.getCurrentValue();
        if (StringUtils.isBlank(value)) {
            return;
        }
        addToHistory(controlId, value);
        // The stored history is not reloaded into the view here, so the view's own items are
        // checked to avoid a duplicate entry.
        if (!view.getHistoryItems().contains(value)) {
            view.addHistoryItem(value);
        }
    }

    private static android.content.Context getContext(HasInputHistory view) {
        // A view that is not an Android View gets the application context.
        return view instanceof View ? ((View) view).getContext() : SnappiiApplication.getContext();
    }
}
