/*
 * Downloads an RSS feed over HTTP on a background thread, parses it with SAX into an RssFeed and
 * wraps the outcome in a FetchResult. A partial wake lock, created when PowerManager is available,
 * is acquired in onPreExecute with a ten-minute timeout and released in onPostExecute or
 * onCancelled. fetchFeed is static, so it can also run synchronously outside the task.
 */
package com.talrobex.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssFetchTask extends AsyncTask<Void, Integer, RssFetchTask.FetchResult> {
    private static final String TAG = "r";
    private PowerManager.WakeLock wakeLock;

    /**
     * wakeLock stays null when no PowerManager is returned; the lock is tagged with the runtime
     * class name.
     */
    protected RssFetchTask(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        }
    }

    /**
     * Takes the digits that end the guid after "com/?p=": a guid ending in "com/?p=12345" gives
     * "12345". Returns null for a null item or guid, and for a guid with no match, in which case
     * the miss is logged. The pattern is compiled again on every call.
     */
    public static String getIdFromGuid(RssItem rssItem) {
        String id = null;
        if (rssItem != null && rssItem.getGuid() != null) {
            Pattern idPattern = Pattern.compile("com/\\?p=(\\d+)$", Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
            Matcher matcher = idPattern.matcher(rssItem.getGuid());
            if (matcher.find()) {
                id = matcher.group(1);
            } else {
                AppLog.logError(TAG, "getId: id not found in " + rssItem.getGuid());
            }
        }
        return id;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (wakeLock != null) {
            // 10*60*1000 is 600000 ms, so the lock expires after ten minutes even if it is never
            // released.
            this.wakeLock.acquire(10*60*1000L);
        }
    }

    @Override
    protected FetchResult doInBackground(Void... args) {
        return fetchFeed();
    }

    /**
     * Produces one of three results. A non-200 response gives its HTTP code and message with no
     * feed. A parsed feed gives status 0. Any exception gives status 0 with its text and the
     * exception. The stream and the connection are closed in finally on every path.
     */
    static FetchResult fetchFeed() {
        URL feedUrl;
        HttpURLConnection conn = null;
        InputStream rssInput = null;
        FetchResult result;
        try {
            // The feed URL is assembled from a format template and fixed arguments, then logged at
            // debug level before use.
            String url = String.format("https://www.%smirror.com/%s/%s-inc/%s-play-store/variant-{\"dpis_slug\":[\"240\",\"320\",\"480\"]}/feed/",
                    "apk", "apk", "google", "google");
            AppLog.logDebug(TAG, "url=" + url);
            feedUrl = new URL(url);
            conn = (HttpURLConnection) feedUrl.openConnection();
            conn.connect();
            // getResponseCode sends the request if needed; a non-OK reply is reported with its
            // code rather than thrown.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                AppLog.logError(TAG, "http nok: " + conn.getResponseCode() + " " + conn.getResponseMessage());
                result = new FetchResult(conn.getResponseCode(), "Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage(), null, null);
            } else {
                rssInput = conn.getInputStream();
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp;
                try {
                    sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    RssFeedParser rfp = new RssFeedParser();
                    xr.setContentHandler(rfp);
                    xr.parse(new InputSource(rssInput));
                    RssFeed rss = rfp.getFeed();
                    result = new FetchResult(0, null, null, rss);
                } catch (ParserConfigurationException e) {
                    AppLog.logErrorWithCause(TAG, "doInBackground: EXCEPTION", e);
                    throw new SAXException();
                }
            }
        } catch (Exception e) {
            AppLog.logErrorWithCause(TAG, "error ", e);
            result = new FetchResult(0, e.toString(), e, null);
        } finally {
            try {
                if (rssInput != null) {
                    rssInput.close();
                }
            } catch (IOException e) {/* ignore */}
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        // Only releases the wake lock; a subclass that overrides this without calling super leaves
        // the lock held until its timeout.
        this.wakeLock.release();
    }

    @Override
    protected void onCancelled(FetchResult result) {
        this.wakeLock.release();
    }


    /**
     * statusCode holds the HTTP code only for non-OK replies and is otherwise 0. message is null
     * on success, and feed is set only when parsing completed.
     */
    public static class FetchResult {
        int statusCode;
        public String message;
        Exception exception;
        public RssFeed feed;

        FetchResult(int p_StatusCode, String p_Message, Exception p_Exception, RssFeed p_Feed) {
            statusCode = p_StatusCode;
            message = p_Message;
            exception = p_Exception;
            feed = p_Feed;
        }
    }

}
