/*
 * Periodic job that checks whether the feed lists a newer app version. schedule registers it every
 * 12 hours under TAG and replaces any current request, and cancel removes every request with that
 * tag. Each run fetches the feed, compares the first item's title with the installed version,
 * shows a notification when they differ and records the check time.
 */
package com.talrobex.common;

import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.talrobex.amltester.R;

import java.util.concurrent.TimeUnit;

public class UpdateCheckJob extends Job {
    static final String TAG = "CheckJob";
    private static final int NOTIFICATION_ID = 7374;

    public static void schedule() {
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.HOURS.toMillis(12))
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    public static void cancel() {
        JobManager.instance().cancelAllForTag(TAG);
    }

    @Override
    protected Result onRunJob(Params params) {
        Context ctx = getContext();
        RssFetchTask.FetchResult fr = RssFetchTask.fetchFeed();
        // A null or empty feed goes to the else branch, which logs the fetch message instead.
        if (fr.feed != null && !fr.feed.getItems().isEmpty()) {
            String title = fr.feed.getItems().get(0).getTitle();
            String version = SystemUtils.getPlayStoreVersion(ctx);
            AppLog.logDebug(TAG, "onRunJob: newest=" + title + " installed=" + version);
            // A plain substring test: the title "App 2.1.0" with installed version "2.1.0" shows
            // nothing, and a null installed version always notifies.
            if (title != null && (version == null || !title.contains(version))) {
                SystemUtils.showNotification(ctx, ctx.getString(R.string.gp_new_version),
                        SystemUtils.stripPlayStorePrefix(title), NOTIFICATION_ID);
            }
        } else {
            AppLog.logError(TAG, "onRunJob: " + fr.message);
        }
        // The time is recorded and SUCCESS returned even when the fetch failed, so the job library
        // never sees a failed run.
        AppPreferences.getInstance(ctx).recordGpCheckTime();
        return Result.SUCCESS;
    }
}
