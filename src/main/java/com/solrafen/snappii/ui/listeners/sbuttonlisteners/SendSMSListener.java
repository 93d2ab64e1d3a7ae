/*
 * Opens the system SMS composer for a configured number with an optional prefilled message, or
 * shows an error dialog on devices that report no phone radio. execute checks TelephonyManager's
 * phone type first. Only when the type is not PHONE_TYPE_NONE does it build an sms: URI intent and
 * start it through a chooser.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solrafen.snappii.utils.Utils;

public class SendSMSListener implements Executor {
    /**
     * Empty by default; the constructor overwrites both fields, and messageText must be non-null
     * for the equals check in execute.
     */
    private String phoneNumber = "";
    private String messageText = "";

    private Context context;

    private static final String TAG = SendSMSListener.class.getSimpleName();

    public SendSMSListener(Context manifestContext, String phoneNumber, String messageText)    {
        this.context = manifestContext;
        this.phoneNumber = phoneNumber;
        this.messageText = messageText;
    }

    public  void execute() {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Holds the phone type; PHONE_TYPE_NONE means the device has no telephony radio, as on a
        // Wi-Fi-only tablet.
        int simState = telMgr.getPhoneType();
        if(simState == TelephonyManager.PHONE_TYPE_NONE) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
            alertDialog.setMessage(Utils.getLocalString("unsupportedFeatureMessage", "Your device does not support this feature"));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    // OK only closes the dialog.
                    return;
                }
            });

            alertDialog.show();
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // For example, phoneNumber 5551234 gives the URI sms:5551234.
                intent.setData(Uri.parse("sms:" + phoneNumber));
                // sms_body carries the prefilled text and is added only when a non-empty message
                // is configured.
                if(!messageText.equals("")) intent.putExtra("sms_body", messageText);
                context.startActivity(Intent.createChooser(intent, "Send sms..."));
            }
            catch(ActivityNotFoundException ex)
            {
                // An ActivityNotFoundException is only logged; the user sees no dialog.
                Log.e(TAG, "SMS: error = " + ex.getMessage(), ex);
            }
        }
    }
}
