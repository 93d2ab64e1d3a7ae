package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * RSS feed items: each row shows the item's title and its publication date (the description when
 * the item has no date).
 */
public class RSSArrayAdapter extends ArrayAdapter<RssItem> {

    public RSSArrayAdapter(Context context, RssItem[] items) {
        super(context, android.R.layout.simple_list_item_2, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        AppTheme theme = SnappiiApplication.getAppTheme();
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            TextView title = (TextView) rowView.findViewById(android.R.id.text1);
            title.setTextColor(theme.getListHeaderColor());
            title.setTypeface(StylingUtils.getAppTypeFace());
            TextView subtitle = (TextView) rowView.findViewById(android.R.id.text2);
            subtitle.setTextColor(theme.getListTextColor());
            subtitle.setTypeface(StylingUtils.getAppTypeFace());
            subtitle.setMaxLines(2);
        }
        ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(position % 2 == 0
                ? theme.getListBackgroundColor() : theme.getListAltBackgroundColor()));

        RssItem item = getItem(position);
        ((TextView) rowView.findViewById(android.R.id.text1)).setText(item.getTitle());
        String subtitle = item.getPubDate();
        if (StringUtils.isBlank(subtitle) && item.getDescription() != null) {
            // Descriptions are often HTML; only their text is shown.
            subtitle = Html.fromHtml(item.getDescription()).toString();
        }
        ((TextView) rowView.findViewById(android.R.id.text2)).setText(subtitle);
        return rowView;
    }
}
