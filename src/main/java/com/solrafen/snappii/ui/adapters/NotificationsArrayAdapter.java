/*
 * Shows notification rows built from deal values, each with the deal's notification text and image
 * over a striped background.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SDealValue;
import com.xfusion_media.oregon_athletics.R;

import java.util.List;

public class NotificationsArrayAdapter extends ArrayAdapter<SDealValue> {
    private final Context context;
    private Config config;

    public NotificationsArrayAdapter(Context context, List<SDealValue> values) {
        super(context, R.layout.notification_row_layout, values);
        this.context = context;
        this.config = SnappiiApplication.getConfig();
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        TextView txtName;
        // Colour, typeface and minimum height are applied only when a row is inflated. A recycled
        // row already carries them, so only its title view is looked up.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.notification_row_layout, parent, false);
            txtName = (TextView)rowView.findViewById(R.id.notification_item_title);
            txtName.setTextColor(SnappiiApplication.getAppTheme().getListHeaderColor());
            Typeface appTypeFace = StylingUtils.getAppTypeFace();
            txtName.setTypeface(appTypeFace);
            // The minimum height scales a base of 60 by the config's vertical scale and rounds it,
            // so a scale of 1.5 gives 90.
            rowView.setMinimumHeight((int)Math.round(config.getScaleY() * 60.0));
        } else {
            txtName = (TextView)rowView.findViewById(R.id.notification_item_title);
        }

        // The background is reapplied on every bind because this adapter keeps a single view type,
        // so a recycled row may come from a row of the other parity.
        if (position % 2 == 0) {
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(SnappiiApplication.getAppTheme().getListBackgroundColor()));
        } else {
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(SnappiiApplication.getAppTheme().getListAltBackgroundColor()));
        }


        // Items are read through ArrayAdapter's getItem, so the list passed to the constructor is
        // the source of the rows.
        SDealValue deal = getItem(position);
        txtName.setText(deal.getNotificationText());
        ImageView img = (ImageView) rowView.findViewById(R.id.img_notification_icon);
        // The image is fetched on every bind, so a recycled row's icon is pointed at the current
        // deal.
        SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(deal.getNotificationImage(), img);

        return rowView;
    }

}
