/*
 * Builds an insert-contact intent for the platform contacts app from five optional details and
 * starts it from the stored context. Each detail goes through putIfNotBlank, so a null, empty or
 * whitespace-only value adds no extra and that field stays empty on the contact screen. If no app
 * handles the intent, the failure is logged and a localized toast says the feature is unsupported,
 * so the tap does not end in an exception.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens the system "new contact" screen filled in with the given details; the user confirms the
 * contact there. Blank details are left out.
 */
public class AddToContactListener implements Executor {
    private static final String TAG = AddToContactListener.class.getSimpleName();

    private final Context context;
    private final String name;
    private final String address;
    private final String phone;
    private final String email;
    private final String company;

    public AddToContactListener(Context context, String name, String address, String phone, String email, String company) {
        this.context = context;
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.company = company;
    }

    @Override
    public void execute() {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        // RawContacts.CONTENT_TYPE is the MIME type that goes with Insert.ACTION for the contacts
        // insert screen.
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        putIfNotBlank(intent, ContactsContract.Intents.Insert.NAME, name);
        putIfNotBlank(intent, ContactsContract.Intents.Insert.POSTAL, address);
        putIfNotBlank(intent, ContactsContract.Intents.Insert.PHONE, phone);
        putIfNotBlank(intent, ContactsContract.Intents.Insert.EMAIL, email);
        putIfNotBlank(intent, ContactsContract.Intents.Insert.COMPANY, company);
        try {
            // startActivity throws ActivityNotFoundException when no installed app accepts this
            // action and type, and the catch below handles it.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Add to contacts: " + e.getMessage(), e);
            Toast.makeText(context, Utils.getLocalString("unsupportedFeatureMessage", "Your device does not support this feature"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * StringUtils.isNotBlank decides, so null and "  " are skipped, while " Ann " is stored with
     * its spaces.
     */
    private static void putIfNotBlank(Intent intent, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            intent.putExtra(key, value);
        }
    }
}
