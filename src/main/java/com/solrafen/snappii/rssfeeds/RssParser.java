/*
 * Turns a feed stream into an RSSFeed in one pass over pull-parser events. parse sets up a
 * namespace-aware parser and wraps XML and I/O failures in IllegalArgumentException; readFeed
 * sends each start tag either to the channel or to the item that is open; readText, readLink and
 * parseDate take values out of the current element. With namespaces processed, getName returns
 * local names, so prefixed elements such as dc:date, content:encoded and rdf:RDF match the plain
 * names in the switches. The class keeps only constants, so one instance can be reused.
 */
package com.solrafen.snappii.rssfeeds;

import android.net.Uri;
import android.util.Xml;

import org.apache.commons.lang3.StringUtils;
import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads a news feed with the platform's XML pull parser: RSS 2.0 (and 0.9x), RSS 1.0 (RDF) and
 * Atom. Of the channel it keeps title, link and description; of each item title, link,
 * description (or the full content when there is no description) and publication date. A missing
 * link is an empty Uri.
 */
public class RssParser {

    /**
     * parseDate tries these in order. They cover numeric offsets such as +0000 and zone names such
     * as GMT, with and without seconds and with and without the leading weekday.
     */
    private static final String[] RFC822_PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss z", "EEE, dd MMM yyyy HH:mm Z",
            "EEE, dd MMM yyyy HH:mm z", "dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss z"};
    /**
     * Ordered from the most to the least specific. XXX accepts both Z and +01:00 style offsets;
     * the forms without an offset are read as UTC because parseDate sets that zone.
     */
    private static final String[] ISO8601_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    /**
     * @throws IllegalArgumentException when the stream is no feed or no well-formed XML
     */
    public RSSFeed parse(InputStream stream) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser work it out from the XML declaration or the byte
            // order mark.
            parser.setInput(stream, null);
            return readFeed(parser);
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read the feed: " + e.getMessage(), e);
        }
    }

    private RSSFeed readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        RSSFeed feed = new RSSFeed();
        feed.setLink(Uri.EMPTY);
        // isFeed records that the root was a known feed element. isClosed records that the last
        // end tag seen was the root's, and this is how a document cut off partway through is
        // detected.
        boolean isFeed = false;
        boolean isClosed = false;
        RSSItem item = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                int depth = parser.getDepth();
                // Depth 1 is the root. Any other root name stops parsing at once, so an HTML page,
                // for example, fails here.
                if (depth == 1) {
                    isFeed = "rss".equals(name) || "RDF".equals(name) || "feed".equals(name);
                    if (!isFeed) {
                        throw new IllegalArgumentException("Not a feed: <" + name + ">");
                    }
                } else if ("item".equals(name) || "entry".equals(name)) {
                    item = new RSSItem();
                    item.setLink(Uri.EMPTY);
                } else if (item != null) {
                    readItemElement(parser, name, item);
                } else {
                    // Tags outside any item go to the channel. This includes the channel element
                    // itself and unknown wrappers, which the switch ignores while the loop carries
                    // on into their children.
                    readChannelElement(parser, name, feed);
                }
            } else if (event == XmlPullParser.END_TAG) {
                String name = parser.getName();
                // This is set again on every end tag, so it ends up true only if the document's
                // final end tag was the root's.
                isClosed = parser.getDepth() == 1;
                if (item != null && ("item".equals(name) || "entry".equals(name))) {
                    // An item joins the feed only when its own end tag arrives, so an item cut off
                    // by the end of the document is dropped.
                    feed.addItem(item);
                    item = null;
                }
            }
            event = parser.next();
        }
        // A document with no start tag at all leaves isFeed false.
        if (!isFeed) {
            throw new IllegalArgumentException("Empty document");
        }
        if (!isClosed) {
            throw new XmlPullParserException("The document ends before the feed does");
        }
        return feed;
    }

    private void readChannelElement(XmlPullParser parser, String name, RSSFeed feed)
            throws XmlPullParserException, IOException {
        switch (name) {
            case "title":
                // The first title wins, so a later one, for example the title of an RSS image
                // block inside the channel, does not replace it.
                if (feed.getTitle() == null) {
                    feed.setTitle(readText(parser));
                }
                break;
            case "link":
                Uri link = readLink(parser);
                // The link stays at the Uri.EMPTY set in readFeed until the first usable link
                // arrives, so of several Atom links the first alternate one is kept.
                if (link != null && Uri.EMPTY.equals(feed.getLink())) {
                    feed.setLink(link);
                }
                break;
            case "description":
            case "subtitle":
                if (feed.getDescription() == null) {
                    feed.setDescription(readText(parser));
                }
                break;
            default:
                break;
        }
    }

    private void readItemElement(XmlPullParser parser, String name, RSSItem item)
            throws XmlPullParserException, IOException {
        switch (name) {
            case "title":
                item.setTitle(readText(parser));
                break;
            case "link":
                Uri link = readLink(parser);
                if (link != null && Uri.EMPTY.equals(item.getLink())) {
                    item.setLink(link);
                }
                break;
            case "description":
            case "summary":
                // Description and summary always overwrite, so they win over any content element
                // read before them.
                item.setDescription(readText(parser));
                break;
            case "encoded":
            case "content":
                // The element is read even when its text is not kept, so the parser moves past it.
                String content = readText(parser);
                if (item.getDescription() == null) {
                    item.setDescription(content);
                }
                break;
            case "pubDate":
            case "published":
            case "updated":
            case "date":
                Date date = parseDate(readText(parser));
                // A date replaces the stored one unless it comes from updated and a date is
                // already set. So if updated comes first and published second, published is kept,
                // and if published comes first, a later updated is skipped.
                if (date != null && (item.getPubDate() == null || !"updated".equals(name))) {
                    item.setPubDate(date);
                }
                break;
            default:
                break;
        }
    }

    /**
     * An RSS link is the element's text; an Atom link is its "href", taken only for the
     * "alternate" relation (the default). Null when the element gives no link.
     */
    private Uri readLink(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Atom link elements are empty, so when href is present no text is read and the parser
        // stays on the start tag; the loop in readFeed then sees the element's end tag next.
        String href = parser.getAttributeValue(null, "href");
        if (href != null) {
            String rel = parser.getAttributeValue(null, "rel");
            return rel == null || "alternate".equals(rel) ? Uri.parse(href.trim()) : null;
        }
        String text = readText(parser);
        return StringUtils.isBlank(text) ? null : Uri.parse(text.trim());
    }

    /**
     * The text of the current element, markup inside it included as text (as Atom's xhtml
     * content has); the parser is left on the element's end tag.
     */
    private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        // Starts at 1 for the element being read and rises with each nested tag, so the loop stops
        // exactly at the element's own end tag. Attributes of nested tags are dropped, so a nested
        // anchor with an href comes out as a bare <a>.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
                text.append('<').append(parser.getName()).append('>');
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
                if (depth > 0) {
                    text.append("</").append(parser.getName()).append('>');
                }
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("The document ends inside <" + parser.getName() + ">");
            }
        }
        return text.toString().trim();
    }

    /**
     * Reads RFC 822 dates (RSS) and ISO 8601 dates (Atom, Dublin Core); null when neither fits.
     */
    static Date parseDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String value = text.trim();
        // A leading digit with '-' at index 4 marks a year-first value, which goes to the ISO
        // list. Values starting with a weekday or a day-of-month such as "05 Jan" go to the RFC
        // 822 list.
        String[] patterns = Character.isDigit(value.charAt(0)) && value.indexOf('-') == 4
                ? ISO8601_PATTERNS : RFC822_PATTERNS;
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // UTC applies only when the text carries no zone of its own. Strict parsing rejects
            // out-of-range fields such as month 13 instead of rolling them over into the next
            // year.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
