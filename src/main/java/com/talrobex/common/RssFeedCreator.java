/*
 * Rebuilds an RssFeed through its Parcel constructor and allocates RssFeed arrays of the requested
 * size for Parcelable unmarshalling.
 */
package com.talrobex.common;

import android.os.Parcel;
import android.os.Parcelable;

final class RssFeedCreator implements Parcelable.Creator<RssFeed> {
    @Override
    public RssFeed createFromParcel(Parcel p_Parcel) {
        return new RssFeed(p_Parcel);
    }

    @Override
    public RssFeed[] newArray(int p_Size) {
        return new RssFeed[p_Size];
    }

}
