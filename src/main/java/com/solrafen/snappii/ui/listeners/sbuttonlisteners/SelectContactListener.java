/*
 * Starts the platform contact picker, then turns the picked contact into text for the button's
 * configured fields. execute registers a request code on the activity result bus with this control
 * id and a result type. onActivityResult accepts only bundles that match both, reads the contact
 * through the content resolver, and fillFields writes the expanded formulas into the held views.
 * The views list starts empty, so nothing is filled unless setViews supplied views first.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SelectContactButton;
import com.solrafen.snappii.interfaces.HasDefaultValue;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Lets the user pick a contact from the address book, then fills the button's "formula fields"
 * on the form. Each such field's formula (a calculated field's formula, or an input's default
 * value) is evaluated with the picked contact: the tags &lt;contact.name&gt;, &lt;contact.phone&gt;,
 * &lt;contact.email&gt;, &lt;contact.address&gt; and &lt;contact.company&gt; (any letter case) are replaced by
 * the contact's details, missing details by an empty text.
 * <p>
 * The result arrives through the activity result bus, keyed by the button's control id; the form
 * hands the visible views over with setViews before the result is delivered.
 */
public class SelectContactListener implements Executor, WaitActivityResult {
    private static final String TAG = SelectContactListener.class.getSimpleName();
    private static final String RESULT_TYPE = "selectContact";
    /**
     * The match ignores case and captures the word after "contact.". For <Contact.Phone>, group 1
     * is Phone, which is lowercased before the map lookup.
     */
    private static final Pattern CONTACT_TAG = Pattern.compile("(?i)<contact\\.(\\w+)>");

    private final Context context;
    private final String controlId;
    /**
     * Never null, because setViews replaces a null argument with an empty list, so fillFields
     * needs no check.
     */
    private List<SView> views = new ArrayList<>();

    public SelectContactListener(Context context, String controlId) {
        this.context = context;
        this.controlId = controlId;
    }

    public void setViews(List<SView> views) {
        this.views = views != null ? views : new ArrayList<SView>();
    }

    @Override
    public void execute() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        SBundle sBundle = new SBundle(controlId);
        sBundle.getBundle().putString("activityResultType", RESULT_TYPE);
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        try {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Select contact: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // A result for another control or result type is declined with false. Matching results
        // return true below even when nothing is filled.
        if (!controlId.equals(bundle.getControlId())
                || !RESULT_TYPE.equals(bundle.getBundle().getString("activityResultType"))) {
            return false;
        }
        // A cancelled pick, a missing result code or a missing contact URI ends here with no field
        // changed.
        if (bundle.getResultCode() == null || bundle.getResultCode() != Activity.RESULT_OK
                || bundle.getData() == null || bundle.getData().getData() == null) {
            return true;
        }
        // Any exception from reading or filling is logged and dropped. Fields set before the
        // failure keep their new text.
        try {
            Map<String, String> contact = readContact(bundle.getData().getData());
            fillFields(contact);
        } catch (Exception e) {
            Log.e(TAG, "Select contact: " + e.getMessage(), e);
        }
        return true;
    }

    private void fillFields(Map<String, String> contact) {
        Control button = SnappiiApplication.getConfig().getControlById(controlId);
        if (!(button instanceof SelectContactButton)) {
            return;
        }
        List<String> fields = ((SelectContactButton) button).getFields();
        // Only views whose control id is in the button's fields list are filled. Listed fields
        // with no view are skipped.
        for (SView view : views) {
            String viewId = view.getControlId();
            if (!fields.contains(viewId)) {
                continue;
            }
            String formula = getFormula(SnappiiApplication.getConfig().getControlById(viewId));
            // A field whose formula is null or blank is left as it is, not cleared.
            if (StringUtils.isBlank(formula)) {
                continue;
            }
            String text = replaceContactTags(formula, contact);
            // Only the text and the empty flag change, so any other state on an existing value
            // object is kept.
            SValue value = view.getValue() != null ? view.getValue() : new SValue(viewId);
            value.setTextValue(text);
            // A formula whose tags all resolve to missing details, such as "<contact.email>" for a
            // contact with no email, yields "" and marks the value empty.
            value.setEmpty(StringUtils.isEmpty(text));
            view.setValue(value);
        }
    }

    /**
     * The calculated-field check comes first, so a control that is both returns its formula and
     * not its default value.
     */
    private static String getFormula(Control control) {
        if (control instanceof CalculatedField) {
            return ((CalculatedField) control).getFormula();
        }
        if (control instanceof HasDefaultValue) {
            return ((HasDefaultValue) control).getDefaultValue();
        }
        return null;
    }

    private static String replaceContactTags(String formula, Map<String, String> contact) {
        Matcher matcher = CONTACT_TAG.matcher(formula);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Unknown tags such as <contact.fax> are not in the map and also become "".
            String value = contact.get(matcher.group(1).toLowerCase());
            // quoteReplacement keeps $ and \ literal, so a name like "A$1" is inserted as typed
            // and not read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : ""));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Reads the picked contact's name and its first phone, email, postal address and company.
     */
    private Map<String, String> readContact(Uri contactUri) {
        Map<String, String> contact = new LinkedHashMap<>();
        ContentResolver resolver = context.getContentResolver();
        String contactId = null;
        Cursor cursor = resolver.query(contactUri,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    contactId = cursor.getString(0);
                    contact.put("name", cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
        }
        // If the URI gives no row, the map is empty and every tag expands to "".
        if (contactId == null) {
            return contact;
        }
        // Each detail is a separate query on the Data table by contact id and MIME type. A detail
        // the contact lacks is stored as null.
        contact.put("phone", readData(resolver, contactId,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER));
        contact.put("email", readData(resolver, contactId,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.ADDRESS));
        contact.put("address", readData(resolver, contactId,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
        contact.put("company", readData(resolver, contactId,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.COMPANY));
        return contact;
    }

    private static String readData(ContentResolver resolver, String contactId, String mimeType, String column) {
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{column},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactId, mimeType}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching row is read. No sort order is given, so with several phone
            // numbers the one returned is whichever the provider lists first.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
