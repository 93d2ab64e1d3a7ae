package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.text.Html;

import com.solrafen.snappii.rssfeeds.RssItem;

import org.apache.commons.lang3.StringUtils;

import java.util.Arrays;

/**
 * RSS feed items: each row shows the item's title and its publication date (the description when
 * the item has no date).
 */
public class RSSArrayAdapter extends TwoLineArrayAdapter<RssItem> {

    public RSSArrayAdapter(Context context, RssItem[] items) {
        // Arrays.asList is fixed-size: add, remove or clear on this adapter throws
        // UnsupportedOperationException.
        super(context, Arrays.asList(items));
    }

    @Override
    protected CharSequence getFirstLine(RssItem item) {
        return item.getTitle();
    }

    @Override
    protected CharSequence getSecondLine(RssItem item) {
        String subtitle = item.getPubDate();
        // Only a blank date with a description present is replaced; otherwise the blank date is
        // returned as it is.
        if (StringUtils.isBlank(subtitle) && item.getDescription() != null) {
            // Descriptions are often HTML; only their text is shown.
            subtitle = Html.fromHtml(item.getDescription()).toString();
        }
        return subtitle;
    }
}
