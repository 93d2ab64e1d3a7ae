package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens a mail composer addressed to the given address with the given text as the body.
 */
public class SendEmailListener implements Executor {
    /**
     * Log tag taken from the class name.
     */
    private static final String TAG = SendEmailListener.class.getSimpleName();

    private final Context context;
    private final String emailText;
    private final String emailAddress;

    public SendEmailListener(Context context, String emailText, String emailAddress) {
        this.context = context;
        this.emailText = emailText;
        this.emailAddress = emailAddress;
    }

    @Override
    public void execute() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type offers the chooser only apps that handle mail.
        intent.setType("message/rfc822");
        if (StringUtils.isNotBlank(emailAddress)) {
            // EXTRA_EMAIL takes an array of recipients. A blank or null address adds none, so the
            // composer opens without a recipient.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress.trim()});
        }
        if (StringUtils.isNotEmpty(emailText)) {
            intent.putExtra(Intent.EXTRA_TEXT, emailText);
        }
        try {
            // The chooser lets the user pick a mail app on each send.
            context.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            // No mail app is only logged, as for the other intent-based buttons.
            Log.e(TAG, "Email: error = " + e.getMessage(), e);
        }
    }
}
