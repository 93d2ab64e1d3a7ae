/*
 * Shows a notification built from the launching intent's "url", "image" and "text" extras, each
 * defaulting to an empty string when absent, by copying them into an SDealValue and rendering it.
 * Colors come from the "colortheme" shared preferences. The screen offers a link button that opens
 * the URL in a viewer and, when the layout has one, a button that brings the app forward and
 * closes this screen. Any exception during setup in onCreate is logged instead of crashing the
 * activity.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.utils.PreferenceManager;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDealValue;
import com.xfusion_media.oregon_athletics.R;

public class NotificationViewActivity extends Activity {
    private static final String TAG = NotificationViewActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_viewer);
        // getExtras returns null when the intent has no extras, so data is null, the whole render
        // is skipped and the exception is only logged.
        try {

            Bundle data = getIntent().getExtras();
            String url;
            if (data.containsKey("url")) {
                url = data.getString("url");
            } else {
                url = "";
            }
            String image;
            if (data.containsKey("image"))
                image = data.getString("image");
            else
                image = "";
            String text;
            if (data.containsKey("text"))
                text = data.getString("text");
            else
                text = "";

            SDealValue notificationData = new SDealValue();

            notificationData.setNotificationImage(image);
            notificationData.setNotificationText(text);
            notificationData.setNotificationURL(url);
            renderForm(notificationData);

        } catch (Exception exc) {
            Log.e(TAG, "On notification view", exc);
        }
    }

    private void renderForm(SDealValue notificationData) {
        SharedPreferences settings = PreferenceManager.getSharedPreferences("colortheme");
        // When the theme preferences are unset, the defaults are an opaque black background and
        // opaque white text.
        int backgroundColor = settings.getInt("background", 0xff000000);
        int formEntryTextColor = settings.getInt("foreground", 0xffffffff);


        // background color for deal form
        RelativeLayout baseForm = ((RelativeLayout) this.findViewById(R.id.notification_item_layout));
        View baseFormParent = (View) baseForm.getParent();
        // Both the item layout and its parent are painted, so the background color also fills the
        // area around the item.
        baseForm.setBackgroundColor(backgroundColor);
        baseFormParent
                .setBackgroundColor(backgroundColor);

        TextView headerTitle = (TextView) this
                .findViewById(R.id.txt_notification_title);
        headerTitle.setTextColor(formEntryTextColor);
        headerTitle.setText(notificationData.getName());


        TextView textBody = (TextView) this
                .findViewById(R.id.txt_notification_text);
        textBody.setTextColor(formEntryTextColor);
        textBody.setText(notificationData.getNotificationText());
        textBody.setLinksClickable(true);
        // Linkify.ALL turns web addresses, email addresses and phone numbers in the text into
        // tappable links.
        Linkify.addLinks(textBody, Linkify.ALL);

        ImageView img = (ImageView) findViewById(R.id.img_notification_details);
        img.setAdjustViewBounds(true);
        if (notificationData.getNotificationImage() != null) {
            ImageLoader.getInstance().displayImage(notificationData.getNotificationImage(), img);
        } else {
            img.setVisibility(View.GONE);
        }

        Button btn = (Button) findViewById(R.id.btn_notification_link);
        if (notificationData.getNotificationURL() != null && notificationData.getNotificationURL().length() != 0) {
            // The label is the localized prefix, a space and the URL. If it is longer than 40
            // characters it is cut to 37 characters plus "...", so it never exceeds 40; for
            // example, a 50-character label becomes its first 37 characters followed by "...".
            String text = Utils.getLocalString("offersLinkText", "See more at") + " " + notificationData.getNotificationURL();
            if (text.length() > 40) {
                text = text.substring(0, 37) + "...";
            }
            btn.setText(text);
            // The URL is stored as the view's tag so the click handler reads it back from the
            // clicked view.
            btn.setTag(notificationData.getNotificationURL());
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag()));
                    startActivity(myIntent);
                }
            });
        } else {
            btn.setVisibility(View.GONE);
        }


        Button goToAppBtn = (Button) findViewById(R.id.btn_goto_app);
        // The layout may not contain this button, so it is wired up only when it is found.
        if (goToAppBtn != null) {
            goToAppBtn.setText(Utils.getLocalString("openTheApp", "Open the app"));
            goToAppBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Activity activity = NotificationViewActivity.this;
                    final PackageManager packageManager = getPackageManager();
                    try {
                        // The launch intent for this app's own package is reordered to the front,
                        // so an existing instance is brought forward instead of being stacked. A
                        // null intent is turned into NameNotFoundException so it shares the
                        // error-dialog path.
                        Intent intent = packageManager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
                        if (intent == null) {
                            throw new PackageManager.NameNotFoundException();
                        }
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        finish();
                        startActivity(intent);
                    } catch (Exception e) {
                        // Any exception while building or starting the launch intent shows an
                        // error dialog whose OK button just closes it.
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setMessage(Utils.getLocalString("cannotOpenTheApp", "Cannot open the app"))
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setTitle(Utils.getLocalString("error", "Error"))
                                .create();
                        dialog.show();
                    }
                }
            });
        }
    }
}
