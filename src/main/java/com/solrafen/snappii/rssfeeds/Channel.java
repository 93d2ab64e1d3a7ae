/*
 * Plain holder for a feed channel's header text and its entries. Every field starts empty rather
 * than null, so a channel that was never filled reads as blank.
 */
package com.solrafen.snappii.rssfeeds;

/**
 * A feed's channel: its title, link, description and entries.
 */
public class Channel {

    private String title = "";
    private String link = "";
    private String description = "";
    /**
     * Starts as a zero-length array; setItems stores the array it is given, so passing null makes
     * getItems return null.
     */
    private RssItem[] items = new RssItem[0];

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RssItem[] getItems() {
        return items;
    }

    public void setItems(RssItem[] items) {
        this.items = items;
    }
}
