/*
 * Stand-in for the android-rss library (org.mcsoxford.rss), which no registry serves: a plain
 * holder of a feed's channel data and items, which the app's own parser (rssfeeds.RssParser) fills.
 */
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {

    private String title;
    private Uri link;
    private String description;
    private final List<RSSItem> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Uri getLink() {
        return link;
    }

    public void setLink(Uri link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<RSSItem> getItems() {
        return items;
    }

    public void addItem(RSSItem item) {
        items.add(item);
    }
}
