/*
 * Runs one of the titled actions collected by CompositeListener, and the number of actions decides
 * how. With none it returns at once, and with one it runs that action without asking. With two or
 * more it lists their titles in a cancelable dialog. The rows keep the order the actions were
 * added in, so the tapped row index maps straight back to the action list.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.utils.Utils;

import java.util.List;

/**
 * Lets the user pick one of the added actions from a list of their titles. A single action runs
 * straight away, and with none added nothing happens.
 */
public class ChooseActionListener extends CompositeListener {

    private final Context context;

    public ChooseActionListener(Context context) {
        this.context = context;
    }

    @Override
    public void execute() {
        final List<TitledExecutor> executors = getExecutors();
        if (executors.isEmpty()) {
            return;
        }
        if (executors.size() == 1) {
            executors.get(0).execute();
            return;
        }

        // Titles are copied in list order. With three actions, tapping the second row gives which
        // = 1 and runs executors.get(1).
        String[] titles = new String[executors.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = executors.get(i).getTitle();
        }

        new AlertDialog.Builder(context)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        executors.get(which).execute();
                    }
                })
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }
}
