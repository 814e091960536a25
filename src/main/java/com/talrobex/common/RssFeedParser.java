/*
 * SAX handler that collects the title and guid of each item element into an RssFeed. Character
 * data builds up in one buffer that every start tag clears. The end tag of a title or guid copies
 * the trimmed buffer into the current item, and the end of item adds that item to the feed.
 */
package com.talrobex.common;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class RssFeedParser extends DefaultHandler {
    private final RssFeed feed = new RssFeed();
    private final StringBuilder text = new StringBuilder();
    private RssItem item;

    RssFeed getFeed() {
        return feed;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Cleared on every start tag, so the buffer holds only text read since the latest tag
        // opened; "<title> A </title>" gives "A" after trimming.
        text.setLength(0);
        if ("item".equals(name(localName, qName))) {
            item = new RssItem();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Elements outside any item, such as the channel's own title, are ignored here.
        if (item == null) {
            return;
        }
        switch (name(localName, qName)) {
            case "title":
                item.setTitle(text.toString().trim());
                break;
            case "guid":
                item.setGuid(text.toString().trim());
                break;
            case "item":
                feed.addItem(item);
                // Cleared so that a title after this item is not written into an item the feed
                // already holds.
                item = null;
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    private static String name(String localName, String qName) {
        // Uses the qualified name when the parser reports no local name, which happens when it is
        // not namespace-aware.
        return localName == null || localName.isEmpty() ? qName : localName;
    }
}
