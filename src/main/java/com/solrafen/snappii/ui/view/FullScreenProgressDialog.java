package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner over the whole screen that blocks input while a request the user waits for runs.
 * It cannot be cancelled; the code that showed it dismisses it.
 */
public class FullScreenProgressDialog extends Dialog {

    public FullScreenProgressDialog(Activity activity) {
        super(activity);
        // Must come before setContentView; Android refuses window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(activity);
        ProgressBar progressBar = new ProgressBar(activity);
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        Window window = getWindow();
        if (window != null) {
            // Alpha 0x55 of 0xFF is about a third, so the screen behind shows dimmed.
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(0x55, 0, 0, 0)));
            // Set after the content so that the dialog covers the whole screen and every touch
            // lands on it.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Back and taps outside do nothing; only dismiss closes it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * The dialog is returned so the caller can dismiss it when the request ends.
     */
    public static FullScreenProgressDialog show(Activity activity) {
        FullScreenProgressDialog dialog = new FullScreenProgressDialog(activity);
        dialog.show();
        return dialog;
    }

    @Override
    public void dismiss() {
        // The activity may be gone by the time the request answers.
        if (isShowing()) {
            try {
                super.dismiss();
            } catch (IllegalArgumentException ignored) {
                // window already detached
            }
        }
    }
}
