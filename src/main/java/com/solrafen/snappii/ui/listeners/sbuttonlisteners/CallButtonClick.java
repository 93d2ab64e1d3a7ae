/*
 * Opens the phone dialer with a number filled in, or shows a localized error alert on a device
 * that has no phone radio.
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

/**
 * Makes Call via {@link Intent#ACTION_DIAL}
 */
public class CallButtonClick implements Executor {
	private static final String TAG = CallButtonClick.class.getSimpleName();

	private Context context;
	private String phoneNumber;

	public CallButtonClick(Context context, String phoneNumber) {
		this.context = context;
		this.phoneNumber = phoneNumber;
	}

	@Override
	public void execute() {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE marks a device without telephony, such as a Wi-Fi-only tablet, so the
		// dialer is not tried there.
		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
			alertDialog.setMessage(Utils.getLocalString("unsupportedFeatureMessage", "Your device does not support this feature"));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		} else {
			try {
				// ACTION_DIAL only opens the dialer with the number filled in, and the user still
				// places the call, so no call permission is needed.
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
				context.startActivity(callIntent);
			} catch (ActivityNotFoundException exc) {
				Log.e(TAG, "Call: error = " + exc.getMessage(), exc);
			}
		}
	}
}
