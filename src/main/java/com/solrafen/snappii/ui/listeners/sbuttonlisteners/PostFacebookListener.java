package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.config.controls.PostFacebookButton;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Shares the button's text through the Facebook app. The text is the configured one, or the
 * field of the bound data source item when the button names a text field.
 */
public class PostFacebookListener implements Executor {
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private final Context context;
    private final PostFacebookButton button;
    private final SFormValue formValue;

    public PostFacebookListener(Context context, PostFacebookButton button, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // The configured text is kept when there is no data item, no usable field id, or no such
        // field on the item.
        String text = button.getPostText();
        DatasourceItem item = formValue != null ? formValue.getDatasourceItem() : null;
        String textFieldId = button.getTextFieldId();
        // The field id "_dontuse_" counts as no field chosen, the same as a blank id.
        if (item != null && StringUtils.isNotBlank(textFieldId) && !"_dontuse_".equals(textFieldId)) {
            SValue value = DataSourceUtils.getValueFromDSByFiledId(item, textFieldId);
            if (value != null) {
                // A found field replaces the configured text even when the field's text is empty.
                text = value.getTextValue();
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Limiting the intent to this package skips the share chooser and targets the Facebook app
        // alone.
        intent.setPackage(FACEBOOK_PACKAGE);
        // Asks to install or enable the app when it is missing.
        Utils.runExternalApp(context, "Facebook", intent);
    }
}
