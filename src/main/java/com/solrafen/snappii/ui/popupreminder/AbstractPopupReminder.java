/*
 * Counts app launches per dialog type in shared preferences and shows a three-button reminder
 * dialog once the count reaches a threshold. appLaunched adds one to "launch_count" in the
 * preferences chosen by getDialogType(), and showIfExceeds reads that count, shows the dialog and
 * resets the count to zero once it reaches the threshold. The positive and negative buttons store
 * "do_not_show_again", after which both methods return early. The neutral button only dismisses,
 * so counting starts again. Subclasses supply the dialog type, the texts and the positive action.
 */
package com.solrafen.snappii.ui.popupreminder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.solrafen.snappii.utils.PreferenceManager;

abstract class AbstractPopupReminder {
    protected abstract String getDialogType();
    protected abstract String getTitle();
    protected abstract String getMessage();
    protected abstract String getPositiveButtonLabel();
    protected abstract Runnable getPositiveAction();
    protected abstract String getNegativeButtonLabel();
    protected abstract String getRemindMeLaterButtonLabel();
    protected Context getContext() {
        return this.context;
    }

    private Context context;

    public AbstractPopupReminder(Context context) {
        this.context = context;
    }

    public void appLaunched() {
        SharedPreferences prefs = PreferenceManager.getSharedPreferences(getDialogType());

        // Once the user has opted out, the counter is left as it is.
        if (prefs.getBoolean("do_not_show_again", false)) return;

        int launchCount = prefs.getInt("launch_count", 0);
        // Increment launch counter
        launchCount++;
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // following showIfExceeds sees the new count.
        prefs.edit().putInt("launch_count", launchCount).apply();
    }

    /**
     * Example: with a threshold of 5 and a stored count of 5, the dialog shows, 0 is written and
     * true is returned. With a count of 4, 4 is written back and false is returned. A threshold of
     * 0 or less shows the dialog on every call.
     */
    public boolean showIfExceeds(int launchToShowEvery) {
        SharedPreferences prefs = PreferenceManager.getSharedPreferences(getDialogType());

        if (prefs.getBoolean("do_not_show_again", false)) return false;

        int launchCount = prefs.getInt("launch_count", 0);

        // The same editor is handed to showDialog, so the button handlers later write the opt-out
        // flag through it.
        SharedPreferences.Editor editor = prefs.edit();

        boolean showDialog = false;
        if (launchCount >= launchToShowEvery) {
            showDialog = true;
            // show() returns before the user picks a button, so the count is reset whatever the
            // later choice is.
            showDialog(editor);
            launchCount = 0;
        }
        // Reset count after showing dialog
        editor.putInt("launch_count", launchCount).apply();
        return showDialog;
    }

    private void showDialog(final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getTitle());
        builder.setMessage(getMessage());
        builder.setPositiveButton(getPositiveButtonLabel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The action runs before the flag is stored, so if it throws, the flag is not
                // written.
                getPositiveAction().run();

                // commit() writes synchronously, so the opt-out is on disk before the dialog
                // closes.
                editor.putBoolean("do_not_show_again", true).commit();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getNegativeButtonLabel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("do_not_show_again", true).commit();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(getRemindMeLaterButtonLabel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Leaves the flag unset, so the count, already reset to zero, builds toward the
                // next showing.
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
