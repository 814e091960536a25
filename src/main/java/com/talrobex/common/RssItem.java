/*
 * Plain holder for one feed entry's title and guid; the setters are package-private, so only code
 * in this package fills it in.
 */
package com.talrobex.common;

public class RssItem {
    private String title;
    private String guid;

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getGuid() {
        return guid;
    }

    void setGuid(String guid) {
        this.guid = guid;
    }
}
