package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Tweets the button's text through the Twitter app. The text is the configured one, or the field
 * of the bound data source item when the button names a text field; a web image of the button is
 * appended as a link.
 */
public class PostTwitterListener implements Executor {
    private static final String TWITTER_PACKAGE = "com.twitter.android";

    private final Context context;
    private final PostTwitterButton button;
    private final SFormValue formValue;

    public PostTwitterListener(Context context, PostTwitterButton button, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        String text = button.getPostText();
        DatasourceItem item = formValue != null ? formValue.getDatasourceItem() : null;
        String textFieldId = button.getTextFieldId();
        // The field id "_dontuse_" counts as no field chosen, the same as a blank id. Otherwise a
        // found field replaces the configured text.
        if (item != null && StringUtils.isNotBlank(textFieldId) && !"_dontuse_".equals(textFieldId)) {
            SValue value = DataSourceUtils.getValueFromDSByFiledId(item, textFieldId);
            if (value != null) {
                text = value.getTextValue();
            }
        }
        // A null image URL, or one not starting with "http" in any case, leaves the text
        // unchanged. "https" also matches.
        String imageUrl = button.getImageUrl();
        // Only images on the web can be linked; app-local images ("drawable://...") are left out.
        if (StringUtils.startsWithIgnoreCase(imageUrl, "http")) {
            // For example, text "Hi" and image URL U give "Hi U". Empty or null text gives U
            // alone.
            text = StringUtils.isEmpty(text) ? imageUrl : text + " " + imageUrl;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Limiting the intent to this package skips the share chooser and targets the Twitter app
        // alone.
        intent.setPackage(TWITTER_PACKAGE);
        Utils.runExternalApp(context, "Twitter", intent);
    }
}
