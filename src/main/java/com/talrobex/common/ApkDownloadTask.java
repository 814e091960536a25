/*
 * Replaces the Play Store's privileged system APK with a downloaded release and installs it, all
 * inside doInBackground, which returns a message string. The release id comes from the job extras
 * when the task runs as a JobServiceTask. Otherwise it comes from the newest feed item, and the
 * download is skipped when that item's title contains the installed version. The APK is streamed
 * to a temp file and the system partition is remounted read-write. The existing APK is kept once
 * as a .bak, the temp file is moved in with root ownership and mode 0644, and the partition is
 * remounted read-only before pm installs it. The id and byte count are saved only on success.
 */
package com.talrobex.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.PersistableBundle;

import com.talrobex.amltester.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import b.b.a.a.c;
import b.b.a.d;

public class ApkDownloadTask extends AsyncTask<Void, Integer, String> {
    private static final String TAG = "a";

    /**
     * The reference is weak, so a running task does not keep the context alive. doInBackground
     * gives up if the context has been collected.
     */
    final WeakReference<Context> contextRef;

    public ApkDownloadTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public static File getPhoneskyFile() {
        return new File("/system/priv-app/Phonesky/Phonesky.apk");
    }

    public static File getLowerCaseApkFile() {
        return new File("/system/priv-app/Phonesky/phonesky.apk");
    }

    /**
     * The capitalized file is used unless it is missing and the lowercase one exists. If neither
     * exists, the capitalized path is still returned, so exists() on the result can be false.
     */
    public static File getApkFile() {
        if (!getPhoneskyFile().exists() && getLowerCaseApkFile().exists()) {
            return getLowerCaseApkFile();
        }
        return getPhoneskyFile();
    }

    public static File getBackupApkFile() {
        return new File(getApkFile().getAbsolutePath() + ".bak");
    }

    /**
     * Returns the installed package's source directory, or "" when the package is not installed or
     * has no source directory.
     */
    public String getApkPath() {
        try {
            String dir = contextRef.get().getPackageManager().getApplicationInfo("com.android.vending", 0).sourceDir;
            return dir != null ? dir : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * This hook and the two below only log here. A subclass can override them to report progress.
     */
    public void onProgress(int op, Object obj) {
        AppLog.logDebug(TAG, "onProgress: " + op + " " + obj);
    }

    void setContentLength(int length) {
        AppLog.logDebug(TAG, "setContentLength: " + length);
    }

    void onStatus(String msg) {
        AppLog.logDebug(TAG, "onStatus: " + msg);
    }

    @Override
    protected String doInBackground(Void... voids) {
        Context ctx = contextRef.get();
        if (ctx == null) {
            return "Error: no context";
        }
        // GpChooserTask schedules jobs with these same "id" and "title" extras.
        PersistableBundle extras = this instanceof JobServiceTask ? ((JobServiceTask) this).jobParams.getExtras() : null;
        String id = extras != null ? extras.getString("id") : null;
        String title;
        if (id != null) {
            title = extras.getString("title");
            onStatus(title);
        } else {
            RssFetchTask.FetchResult fr = RssFetchTask.fetchFeed();
            if (fr.feed == null || fr.feed.getItems().isEmpty()) {
                return "Error: " + (fr.message != null ? fr.message : "empty feed");
            }
            RssItem item = fr.feed.getItems().get(0);
            title = item.getTitle();
            onStatus(title);
            String version = SystemUtils.getPlayStoreVersion(ctx);
            // If the installed version is 12.3.4 and the title contains 12.3.4, the "same" message
            // is returned without downloading. A null title or version always leads to a download.
            if (title != null && version != null && title.contains(version)) {
                return ctx.getString(R.string.same);
            }
            id = RssFetchTask.getIdFromGuid(item);
            if (id == null) {
                return "Error: no id in " + item.getGuid();
            }
        }

        File tmp = SystemUtils.getTempApkFile(ctx);
        long size = 0;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("https://www.apkmirror.com/wp-content/themes/APKMirror/download.php?id=" + id).openConnection();
            conn.connect();
            // Any status other than 200 ends the task before the temp file is opened.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Error: server returned HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage();
            }
            // getContentLength is -1 when the server sends no length.
            setContentLength(conn.getContentLength());
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked once per 8 KiB chunk. After a cancel, AsyncTask passes the null
                    // result to onCancelled rather than onPostExecute.
                    if (isCancelled()) {
                        return null;
                    }
                    out.write(buf, 0, n);
                    size += n;
                    // Progress carries the running byte total, cast to int.
                    publishProgress((int) size);
                }
            }
        } catch (IOException e) {
            AppLog.logErrorWithCause(TAG, "download", e);
            return "Error: " + e;
        } finally {
            // This runs on every path out of the try, early returns included.
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Checked again so that a late cancel never reaches the system partition.
        if (isCancelled()) {
            return null;
        }

        File apk = getApkFile();
        File backup = getBackupApkFile();
        c res = SystemRemount.remountReadWrite();
        // Nothing in the system partition is touched when the remount fails.
        if (!SystemRemount.isSuccessful(res)) {
            return "Error: remount failed " + res.a();
        }
        try {
            // The backup is made only once. Later runs find the .bak and overwrite the APK without
            // a new copy.
            if (!backup.exists() && apk.exists()) {
                res = SystemUtils.moveFile(apk, backup);
                if (!SystemRemount.isSuccessful(res)) {
                    return "Error: backup failed " + res.a();
                }
            }
            res = SystemUtils.moveFile(tmp, apk);
            if (!SystemRemount.isSuccessful(res)) {
                return "Error: move failed " + res.a();
            }
            // Mode 0644 gives the owner read-write access and everyone else read access.
            SystemUtils.chownRoot(apk.getAbsolutePath());
            SystemUtils.chmodFile(apk, "0644");
        } finally {
            // Read-only is restored even when a move fails and the block returns its error.
            SystemRemount.remountReadOnly();
        }

        onProgress(7, null);
        // The -r flag reinstalls the package in place and keeps its data.
        res = d.a().a("pm install -r " + apk.getAbsolutePath());
        if (!res.b()) {
            return "Error: install failed " + res.a();
        }
        // size is the number of bytes actually written to the temp file.
        AppPreferences prefs = AppPreferences.getInstance(ctx);
        prefs.setId(id);
        prefs.setFileSize(size);
        return ctx.getString(R.string.success);
    }
}
