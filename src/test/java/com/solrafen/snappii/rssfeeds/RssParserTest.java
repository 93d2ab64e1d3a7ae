/*
 * Feeds RssParser XML strings as UTF-8 byte streams and checks the RSSFeed it returns for Atom and
 * RSS 1.0 input. It also checks that a document that is not a feed, or a feed cut off mid-way,
 * makes parse throw IllegalArgumentException instead of returning a partial feed.
 */
package com.solrafen.snappii.rssfeeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The feed formats the RSS reader takes besides the server's RSS 2.0: Atom and RSS 1.0,
 * and what it refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class RssParserTest {

    @Test
    public void atomEntriesTakeTheirAlternateLinkAndPublicationDate() {
        // The entry has a rel='edit' link and a link with no rel; Atom treats no rel as alternate,
        // and that one must win.
        RSSFeed feed = parse("<feed xmlns='http://www.w3.org/2005/Atom'><title>Scores</title>"
                + "<entry><title>Ducks win</title><link rel='edit' href='http://x.org/edit'/>"
                + "<link href='http://x.org/ducks'/><published>2024-09-07T18:30:00Z</published>"
                + "<updated>2024-09-08T08:00:00Z</updated><content type='xhtml'><p>By <b>3</b></p></content></entry></feed>");
        RSSItem entry = feed.getItems().get(0);
        assertEquals("Scores", feed.getTitle());
        assertEquals("http://x.org/ducks", entry.getLink().toString());
        assertEquals(1725733800000L, entry.getPubDate().getTime());
        // xhtml content comes back as its inner markup, with the tags kept and the content element
        // itself dropped.
        assertEquals("<p>By <b>3</b></p>", entry.getDescription());
    }

    @Test
    public void rdfItemsAreReadAndOtherDocumentsRefused() {
        RSSFeed feed = parse("<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns='http://purl.org/rss/1.0/'"
                + " xmlns:dc='http://purl.org/dc/elements/1.1/'><channel><title>News</title></channel>"
                + "<item><title>Kick-off</title><link>http://x.org/k</link><dc:date>2024-09-07</dc:date></item></rdf:RDF>");
        assertEquals("Kick-off", feed.getItems().get(0).getTitle());
        // A dc:date with no time part still gives a pubDate.
        assertEquals(1725667200000L, feed.getItems().get(0).getPubDate().getTime());

        // An HTML root, an unclosed channel and an unclosed item each fail, rather than yielding
        // an empty or partial feed.
        assertThrows(IllegalArgumentException.class, () -> parse("<html><body>Not found</body></html>"));
        assertThrows(IllegalArgumentException.class, () -> parse("<rss><channel><title>cut"));
        assertThrows(IllegalArgumentException.class, () -> parse("<rss><channel><item><title>cut</title>"));
    }

    private static RSSFeed parse(String xml) {
        return new RssParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
