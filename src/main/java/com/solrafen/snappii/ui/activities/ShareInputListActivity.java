/*
 * Shows each share item as a checkable row labelled from its control, then builds a send intent
 * from the checked rows and opens a chooser. The list position is the shared index: adapter row i,
 * its checked state and shareItems[i] all refer to the same value, so labels are built in item
 * order and both loops walk the same range. The button's message, with user tags filled in, heads
 * the sent text. The activity finishes as soon as the chooser is started.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists the values a share button collected ("shareItems", all checked at first); Share sends the
 * checked ones, texts in the message and images as attachments, to the address, subject and
 * message of the button "shareButtonId".
 */
public class ShareInputListActivity extends Activity {

    private List<SValue> shareItems;
    private ShareButton shareButton;
    private ListView listView;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives an empty list, so the screen shows no rows and Share sends only
        // the message.
        shareItems = (List<SValue>) getIntent().getSerializableExtra("shareItems");
        if (shareItems == null) {
            shareItems = new ArrayList<SValue>();
        }
        // The cast expects the id to name a ShareButton; share() reads its message, address and
        // subject.
        shareButton = (ShareButton) SnappiiApplication.getConfig()
                .getControlById(getIntent().getStringExtra("shareButtonId"));
        setTitle(Utils.getLocalString("shareButton", "Share"));

        listView = new ListView(this);
        // Multiple choice keeps a checked state per position, which share() reads back.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, getLabels()));
        // Every row starts checked, so pressing Share at once sends everything.
        for (int i = 0; i < shareItems.size(); i++) {
            listView.setItemChecked(i, true);
        }

        Button share = new Button(this);
        share.setText(Utils.getLocalString("shareButton", "Share"));
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the list take the space the button leaves.
        layout.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(share, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private List<String> getLabels() {
        List<String> labels = new ArrayList<String>();
        for (SValue value : shareItems) {
            // A value without a control id gets no label lookup.
            Control control = value.getControlId() != null
                    ? SnappiiApplication.getConfig().getControlById(value.getControlId()) : null;
            String label = control != null ? control.getLabel() : null;
            if (value instanceof SImageValue) {
                // The screenshot has no control of its own
                labels.add(StringUtils.isNotBlank(label) ? label : Utils.getLocalString("screenshotLabel", "Screenshot"));
            } else {
                // With a label the row reads "Label: text", otherwise only the text; share() sends
                // this row text, not the raw value.
                labels.add(StringUtils.isNotBlank(label) ? label + ": " + value.getTextValue() : value.getTextValue());
            }
        }
        return labels;
    }

    private void share() {
        ArrayList<Uri> attachments = new ArrayList<Uri>();
        StringBuilder text = new StringBuilder();
        // The message is filled with the logged-in user's info before it starts the text.
        String message = UserLoginInfo.replaceUserTags(shareButton.getMessage(),
                SnappiiApplication.getInstance().getUserInfo());
        if (StringUtils.isNotBlank(message)) {
            text.append(message);
        }

        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < shareItems.size(); i++) {
            // Every position was checked in onCreate, so only rows the user unchecked are skipped.
            if (!checked.get(i)) {
                continue;
            }
            SValue value = shareItems.get(i);
            if (value instanceof SImageValue) {
                attachments.add(toUri(((SImageValue) value).getPath()));
            } else {
                // A text added after the message or an earlier text goes on a new line.
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(listView.getItemAtPosition(i));
            }
        }

        Intent intent;
        // Two or more images need ACTION_SEND_MULTIPLE with a list of streams; one image or none
        // fits ACTION_SEND.
        if (attachments.size() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            if (!attachments.isEmpty()) {
                intent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
            }
        }
        intent.setType(attachments.isEmpty() ? "text/plain" : "image/*");
        // A blank address is left out rather than sent as an empty recipient.
        if (StringUtils.isNotBlank(shareButton.getEmailAddress())) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{shareButton.getEmailAddress()});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, shareButton.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(intent, Utils.getLocalString("shareOptionsTitle", "Share")));
        // Finishes right after starting the chooser, which carries on by itself.
        finish();
    }

    /**
     * Image values hold either a URI ("file://...") or a plain file path.
     */
    private static Uri toUri(String path) {
        Uri uri = Uri.parse(path);
        // A path with no scheme, such as /sdcard/a.jpg, is wrapped as a file Uri; one with a
        // scheme is kept as parsed.
        return uri.getScheme() != null ? uri : Uri.fromFile(new File(path));
    }
}
