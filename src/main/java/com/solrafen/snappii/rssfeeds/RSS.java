/*
 * Parses an RSS stream with RssParser into an RSSFeed, then copies the feed's description, link,
 * title and items into a new Channel that holds an RssItem array, which getChannel returns. Until
 * parse has run, getChannel returns null.
 */
package com.solrafen.snappii.rssfeeds;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;

public class RSS {

    private static final String TAG = RSS.class.getSimpleName();
    private String url = "";
    private String rawRss = "";
    private Channel channel = null;

    public void parse(InputStream rssStream) {
        RssParser rssParser = new RssParser();
        RSSFeed feed = rssParser.parse(rssStream);
        parseFeed(feed);
    }

    private void parseFeed(RSSFeed feed) {
        channel = new Channel();
        String description = feed.getDescription();
        // A missing feed description is stored as an empty string rather than null.
        channel.setDescription(description != null ? description : "");
        channel.setLink(feed.getLink().toString());
        channel.setTitle(feed.getTitle());
        List<RSSItem> items = feed.getItems();
        // Items are written by index, so the array keeps the feed's item order.
        RssItem[] snappiiItems = new RssItem[feed.getItems().size()];
        for (int i=0; i<items.size(); i++) {

            RSSItem feedItem = items.get(i);
            RssItem item = new RssItem();
            item.setDescription(feedItem.getDescription());
            item.setLink(feedItem.getLink().toString());
            Date itemPubDate = feedItem.getPubDate();
            // Items without a publication date are left without one; dated items get a string in
            // the default locale's format.
            if (itemPubDate != null) {
                item.setPubDate(itemPubDate.toLocaleString());
            }
            item.setTitle(feedItem.getTitle());
            snappiiItems[i] = item;
        }
        channel.setItems(snappiiItems);
    }

    public Channel getChannel() {
        return channel;
    }
}
