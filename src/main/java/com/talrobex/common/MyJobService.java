/*
 * Runs a job for the system job scheduler and reports it to the Messenger last passed in a start
 * intent. onStartCommand stores that Messenger in a static field that every instance shares.
 * onStartJob starts a JobServiceTask and posts it with what code 6, and onStopJob cancels the
 * running task. Jobs that start before any Messenger is stored send nothing.
 */
package com.talrobex.common;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class MyJobService extends JobService {
    private static final String TAG = "m";
    /**
     * Static, so a Messenger handed to one started instance is still reachable from the instance
     * the scheduler creates for a job.
     */
    private static Messenger messenger;
    private JobServiceTask task;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Only a non-null intent replaces the stored Messenger; a start with a null intent
            // keeps the previous one.
            messenger = intent.getParcelableExtra("ikey");
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        task = new JobServiceTask(this, this, params);
        task.execute();
        sendMessage(6, task);
        // Returning true tells the scheduler that the job is still running after this method
        // returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (task != null) {
            task.cancel(true);
        }
        // Returning false asks the scheduler not to reschedule the stopped job.
        return false;
    }

    void sendMessage(int what, Object obj) {
        // Read once into a local, so the null check and the send use the same Messenger even if
        // the static field changes in between.
        Messenger m = messenger;
        if (m != null) {
            try {
                m.send(Message.obtain(null, what, obj));
            } catch (RemoteException e) {
                AppLog.logErrorWithCause(TAG, "sendMessage " + what, e);
            }
        }
    }
}
