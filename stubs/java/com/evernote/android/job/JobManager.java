// Stand-in for the job library's JobManager: runs scheduled requests through the registered creators when due.
package com.evernote.android.job;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class JobManager {
    private static JobManager instance;

    private final Context context;
    private final List<JobCreator> creators = new CopyOnWriteArrayList<>();
    /**
     * Requests live only in this map and on the main-thread handler, so they vanish with the
     * process, whereas the library stores them and hands them to the system scheduler.
     */
    private final Map<JobRequest, Runnable> scheduled = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private JobManager(Context context) {
        this.context = context;
    }

    public static synchronized JobManager create(Context context) {
        // A new application (as in each Robolectric test) gets a fresh manager.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new JobManager(context.getApplicationContext());
        return instance;
    }

    public static synchronized JobManager instance() {
        if (instance == null)
            throw new IllegalStateException("You need to call create() at least once to create the singleton");
        return instance;
    }

    public void addJobCreator(JobCreator creator) {
        creators.add(creator);
    }

    synchronized void schedule(final JobRequest request) {
        if (request.updateCurrent)
            cancelAllForTag(request.tag);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (JobManager.this) {
                    if (request.periodMs > 0) {
                        handler.postDelayed(this, request.periodMs);
                    } else {
                        scheduled.remove(request);
                    }
                }
                runJob(request.tag);
            }
        };
        scheduled.put(request, run);
        handler.postDelayed(run, request.periodMs);
    }

    private void runJob(String tag) {
        for (JobCreator creator : creators) {
            final Job job = creator.create(tag);
            if (job == null)
                continue;
            job.context = context;
            final Job.Params params = new Job.Params(tag);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                // The result is only logged, so RESCHEDULE never runs the job again, unlike the
                // library, which retries it with backoff.
                Job.Result result = job.onRunJob(params);
                Log.d("JobManager", "Finished job " + tag + " " + result);
            });
            return;
        }
        Log.w("JobManager", "No job creator for tag " + tag);
    }

    public synchronized int cancelAllForTag(String tag) {
        List<JobRequest> cancelled = new ArrayList<>();
        for (JobRequest request : scheduled.keySet()) {
            if (request.tag.equals(tag))
                cancelled.add(request);
        }
        for (JobRequest request : cancelled)
            handler.removeCallbacks(scheduled.remove(request));
        return cancelled.size();
    }
}
