/*
 * Checks the update logic on top of the Update base class, whose setUp serves a feed offering ids
 * 31 and 30 and puts "old" at the APK path. The tests cover getting an id from an item guid;
 * fetching, parsing and parcelling the feed; the 404 message; the same-version answer of
 * ApkDownloadTask; download by id through JobServiceTask; and the single backup made on install.
 */
package com.talrobex.common;

import static org.junit.Assert.*;

import android.app.job.JobParameters;
import android.content.Intent;
import android.os.*;

import com.talrobex.amltester.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Device;
import testing.Update;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest extends Update {
    /**
     * An item with only its guid set, which is all getIdFromGuid reads in these cases.
     */
    static RssItem item(String guid) {
        RssItem i = new RssItem();
        i.setGuid(guid);
        return i;
    }

    @Test
    public void guidIdPattern() {
        // Only a guid that is exactly the expected host's ?p= URL yields the id. Anything after
        // the number, or another domain, gives null. A null guid or a null item also gives null
        // instead of throwing.
        assertEquals("123", RssFetchTask.getIdFromGuid(item("https://www.apkmirror.com/?p=123")));
        assertNull(RssFetchTask.getIdFromGuid(item("https://www.apkmirror.com/?p=123&x")));
        assertNull(RssFetchTask.getIdFromGuid(item("https://www.apkmirror.org/?p=123")));
        assertNull(RssFetchTask.getIdFromGuid(item(null)));
        assertNull(RssFetchTask.getIdFromGuid(null));
    }

    @Test
    public void feedParsingAndParcel() {
        // Overwrites the feed file the base class served at the same path. The channel carries its
        // own guid "g", and the second item has no guid.
        Device.serve(www, Device.FEED, ("<rss><channel><title>feed</title><guid>g</guid><item><title> A 1 </title><description>d</description>"
                + "<guid>https://www.apkmirror.com/?p=1</guid></item><item><title>B</title></item></channel></rss>").getBytes());
        RssFeed feed = RssFetchTask.fetchFeed().feed;
        // Titles come back trimmed. The channel guid is not handed to the item that lacks one,
        // which keeps null.
        assertEquals(2, feed.getItems().size());
        assertEquals("A 1", feed.getItems().get(0).getTitle());
        assertEquals("https://www.apkmirror.com/?p=1", feed.getItems().get(0).getGuid());
        assertNull(feed.getItems().get(1).getGuid());
        // Parcel round trip. setDataPosition(0) rewinds before reading, because writing leaves the
        // position at the end and createFromParcel would find no data there.
        Parcel p = Parcel.obtain();
        feed.writeToParcel(p, 0);
        p.setDataPosition(0);
        RssFeed copy = RssFeed.CREATOR.createFromParcel(p);
        assertEquals("B", copy.getItems().get(1).getTitle());
        assertEquals(feed.getItems().get(0).getGuid(), copy.getItems().get(0).getGuid());
        // Deleting the apk folder removes the feed file. fetchFeed then reports the server's
        // status line in message and leaves feed null rather than throwing.
        Device.sh("rm -r " + www.resolve("apk"));
        RssFetchTask.FetchResult fr = RssFetchTask.fetchFeed();
        assertNull(fr.feed);
        assertEquals("Server returned HTTP 404 Not Found", fr.message);
    }

    @Test
    public void sameVersionDetection() throws Exception {
        // Serves download bodies for ids 31 and 30. gp registers version 31.0.0 with its sourceDir
        // at APK.
        apk("31", "NEW");
        apk("30", "OLDER");
        gp("31.0.0");
        // The newest feed title carries 31.0.0, equal to the registered versionName, so the task
        // answers R.string.same and downloads nothing.
        assertEquals(app.getString(R.string.same), new ApkDownloadTask(app).doInBackground());
        // The extras pair id 30 with a 31.0.0 title, yet the job succeeds and writes the id 30
        // body. So the job path downloads by id without the same-version check. job() must run
        // before the task is built, because it is what sets svc.
        PersistableBundle picked = new PersistableBundle();
        picked.putString("id", "30");
        picked.putString("title", "Google Play Store 31.0.0");
        JobParameters p = job(new Intent(), picked);
        assertEquals(app.getString(R.string.success), new JobServiceTask(svc, svc, p).doInBackground());
        assertEquals("OLDER", Device.read(APK));
        // With 30.1.1 registered, the newest 31.0.0 differs, so the plain task downloads id 31 and
        // replaces the file.
        gp("30.1.1");
        assertEquals(app.getString(R.string.success), new ApkDownloadTask(app).doInBackground());
        assertEquals("NEW", Device.read(APK));
    }

    @Test
    public void backupKeptOnce() {
        // No version is registered here, so nothing answers same. Each run downloads id 31 over
        // the file at APK.
        apk("31", "NEW");
        assertEquals(app.getString(R.string.success), new ApkDownloadTask(app).doInBackground());
        apk("31", "NEWER");
        assertEquals(app.getString(R.string.success), new ApkDownloadTask(app).doInBackground());
        // The second install keeps the first backup: .bak still holds the "old" written by setUp,
        // not "NEW". Preferences record id 31 and size 5, the byte count of "NEWER".
        assertEquals("NEWER", Device.read(APK));
        assertEquals("old", Device.read(APK + ".bak"));
        assertEquals("31", AppPreferences.getInstance(app).getId());
        assertEquals(5, AppPreferences.getInstance(app).getFileSize());
    }
}
