package com.solrafen.snappii.rssfeeds;

/**
 * One entry of a feed as the RSS list shows it; the publication date is already text.
 */
public class RssItem {

    /**
     * Every field starts as "", so an item with missing parts gives empty text, not null.
     */
    private String title = "";
    private String link = "";
    private String description = "";
    /**
     * Already display text; this class parses no date.
     */
    private String pubDate = "";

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

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }
}
