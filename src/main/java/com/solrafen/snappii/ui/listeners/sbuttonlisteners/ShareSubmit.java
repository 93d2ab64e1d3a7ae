/*
 * Collects shareable form values, optionally with a screenshot, and opens a share screen; when the
 * button shares only predefined content, it sends a preset text message instead. execute passes
 * the start of ShareAsyncTask to FormView.updateValue when the parent is a form, and otherwise
 * starts the task directly. The task shows a progress dialog and gathers values on a background
 * thread, posting the screenshot work to the UI thread and waiting for it. Back on the UI thread
 * it dismisses the dialog and starts either an ACTION_SEND chooser or ShareInputListActivity with
 * the collected list.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.ui.activities.ShareInputListActivity;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;
import com.xfusion_media.oregon_athletics.R;

import java.util.ArrayList;
import java.util.List;

public class ShareSubmit implements Executor{

    private static final String TAG = ShareSubmit.class.getSimpleName();

    private ShareButton shareButton;

    /**
     * Must also be a View: its context drives dialogs and intents, and its root view is captured
     * for the screenshot.
     */
    private SView view;

    private SFormValue formValue;

    private Context context;

    /**
     * Only controls with sharing enabled and a non-empty value end up in the shared list.
     */
    private List<Control> buttons;

    /**
     * Only a FormView gets its updateValue step before sharing.
     */
    private View parentView;

    /**
     * Set in onPreExecute and dismissed in onPostExecute; stays null if showing the dialog failed.
     */
    private ProgressDialog dialog;

    public ShareSubmit(ShareButton shareButton, SView view,  SFormValue formValue, List<Control> buttons, View parentView) {
        this.shareButton = shareButton;
        this.formValue = formValue;
        this.view = view;
        // This cast requires every SView passed in to be a View subclass.
        this.context = ((View) view).getContext();
        this.buttons = buttons;
        this.parentView = parentView;
    }

    public void execute() {
        Runnable process = new Runnable() {
            @Override
            public void run() {
                new ShareAsyncTask().execute();
            }
        };
        if (parentView instanceof FormView) {
            FormView formView = ((FormView) parentView);
            formView.updateValue(process);
        } else {
            process.run();
        }
    }

    private class ShareAsyncTask extends AsyncTask<Void, Void, ArrayList<SValue>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Shows an indeterminate dialog with the localized loading label; a failure here
                // is logged and the task still proceeds.
                dialog = ProgressDialog.show(context, "",
                        context.getString(R.string.loadingLabel), true);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        @Override
        protected ArrayList<SValue> doInBackground(Void... params) {
            ArrayList<SValue> shareItemList;
            // In predefined-only mode nothing is collected and an empty list is returned, because
            // onPostExecute does not use it in that mode.
            if (!shareButton.isSharePredefinedOnly()) {
                shareItemList = new ArrayList<SValue>();
                if (shareButton.isAttachScreenshot()) {
                    try {
                        ScreenshotRunnable doScreenshot = new ScreenshotRunnable();
                        Activity parentActivity = (Activity) context;
                        // The screenshot must run on the UI thread. This background thread locks
                        // the runnable, posts it and waits on its monitor. Holding the lock before
                        // posting means the runnable's notify cannot run until wait releases the
                        // lock, so the signal is never missed, and the loop re-checks the flag
                        // after any wakeup.
                        synchronized (doScreenshot) {
                            parentActivity.runOnUiThread(doScreenshot);
                            while (!doScreenshot.isScreenshotFinished()) {
                                doScreenshot.wait();
                            }
                        }

                        // The screenshot is read back from the path ViewUtils reports and added
                        // first, so it comes before every form value.
                        SImageValue screen = new SImageValue();
                        screen.setPath(ViewUtils.getScreenShotPath());
                        shareItemList.add(screen);
                    } catch (InterruptedException e) {
                        Log.e(this.getClass().getSimpleName(), e.getMessage());
                        Toast.makeText(context, Utils.getLocalString("screenShotError", ("Error while taking screenshot")), Toast.LENGTH_LONG).show();
                    }
                }
                for (Control snappiiButton : buttons) {
                    if (snappiiButton.isSharingEnabled()) {
                        // Values are looked up in the form by control id; null or empty ones are
                        // skipped, and the rest keep the order of buttons.
                        SValue value = formValue.getValueByControlId(snappiiButton.getControlId());
                        if ((value != null) && (!value.isEmpty()))
                            shareItemList.add(value);
                    }
                }
            } else {
                shareItemList = new ArrayList<SValue>();
            }
            return shareItemList;
        }

        @Override
        protected void onPostExecute(ArrayList<SValue> shareItemList) {
            try {
            if (dialog != null) dialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            // Re-checks the same flag that doInBackground used; here the message text has user
            // tags replaced from the current user info.
            if (shareButton.isSharePredefinedOnly()) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{shareButton.getEmailAddress()});
                intent.putExtra(Intent.EXTRA_SUBJECT, shareButton.getSubject());
                intent.putExtra(Intent.EXTRA_TEXT, UserLoginInfo.replaceUserTags(shareButton.getMessage(), SnappiiApplication.getInstance().getUserInfo()));
                context.startActivity(Intent.createChooser(intent, Utils.getLocalString("shareOptionsTitle", "Share")));
            } else {
                Intent shareActivityIntent = new Intent(context, ShareInputListActivity.class);
                shareActivityIntent.putExtra("shareItems", shareItemList);
                // The button's control id travels with the list to ShareInputListActivity.
                shareActivityIntent.putExtra("shareButtonId", shareButton.getControlId());
                context.startActivity(shareActivityIntent);
            }
        }

        /**
         * Runs on the UI thread; it sets the flag and notifies under its own lock, which is the
         * monitor the background thread waits on.
         */
        private class ScreenshotRunnable implements Runnable {
            /**
             * volatile makes the flag visible to the waiting thread; it is also written inside the
             * synchronized block.
             */
            private volatile boolean screenshotFinished = false;

            public void run() {
                ViewUtils.makeScreenShot(((View) view).getRootView());
                synchronized (this) {
                    screenshotFinished = true;
                    this.notify();
                }
            }

            private boolean isScreenshotFinished() {
                return screenshotFinished;
            }
        }
    }
}
