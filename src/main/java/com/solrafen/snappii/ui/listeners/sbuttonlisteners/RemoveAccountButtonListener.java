/*
 * Deletes the current user's account after confirmation. When a user other than the empty user is
 * present, a yes/no dialog appears. On yes, the requestor's removeUser call is made, the user is
 * logged out, and the activity is re-rendered. For the empty user nothing happens.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

public class RemoveAccountButtonListener implements Executor {

    private static final String TAG = RemoveAccountButtonListener.class.getSimpleName();

    TabBottomAppActivity activity;
    NewSnappiiRequestor requestor;

    public RemoveAccountButtonListener(TabBottomAppActivity activity, NewSnappiiRequestor requestor) {
        this.activity = activity;
        this.requestor = requestor;
    }

    @Override
    public void execute() {
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
        // Compares by reference against the EMPTY_USER constant, so only that exact instance is
        // treated as no user.
        if (currentUserInfo != UserLoginInfo.EMPTY_USER) {
            new AlertDialog.Builder(activity)
                    .setMessage(Utils.getLocalString("removeAccountConfirmationMessage", "Do you really want to remove your account?"))
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The dialog is dismissed before the removal request, so it
                                    // does not stay open while the call runs.
                                    dialog.dismiss();
                                    // removeUser is called directly on the click path with a null
                                    // argument. Its result is only logged, and any exception is
                                    // caught and logged as well.
                                    try {
                                        String removeResult = requestor.removeUser(null);
                                        Log.d("RemoveAccount", "removeUser: " + removeResult);
                                    } catch (Exception e) {
                                        Log.e(TAG, "on REmoveUser", e);
                                    }
                                    // Logout and re-render run whether the removal returned
                                    // normally or threw.
                                    LoginUtils.logout();
                                    activity.renderApp();
                                }
                            })
                    .setNegativeButton(Utils.getLocalString("noButton", "No"),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Declining only closes the dialog and leaves the account and
                                    // login untouched.
                                    dialog.dismiss();
                                }
                            }).create().show();
        }
    }
}
