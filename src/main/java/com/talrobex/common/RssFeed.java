/*
 * Holds the items of an RSS feed in parse order and carries them across a Parcel. writeToParcel
 * writes the item count, then the title and guid of each item. The Parcel constructor reads them
 * back in that same order, so the two must change together, and only title and guid survive the
 * trip.
 */
package com.talrobex.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RssFeed implements Parcelable {
    public static final Parcelable.Creator<RssFeed> CREATOR = new RssFeedCreator();

    private final List<RssItem> items = new ArrayList<>();

    RssFeed() {
    }

    /**
     * Rebuilds the items from a Parcel written by writeToParcel; a count of 0 leaves the list
     * empty.
     */
    RssFeed(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            RssItem item = new RssItem();
            item.setTitle(in.readString());
            item.setGuid(in.readString());
            items.add(item);
        }
    }

    public List<RssItem> getItems() {
        // Returns the internal list itself, so a caller sees later addItem calls and can change
        // the feed.
        return items;
    }

    void addItem(RssItem item) {
        items.add(item);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (RssItem item : items) {
            dest.writeString(item.getTitle());
            dest.writeString(item.getGuid());
        }
    }
}
