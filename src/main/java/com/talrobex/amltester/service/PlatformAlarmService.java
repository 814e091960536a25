/*
 * Started service that runs a job chosen by the "eji" extra and may schedule it again.
 * onStartCommand calls runJob, then in a finally block releases the wake lock tied to the intent
 * through WakeLockHelper. If the "ejd" delay is below SystemUtils.ONE_MINUTE_MILLIS, it also calls
 * SystemUtils.scheduleAlarm with the same id and delay. Only job id 1 does anything: it writes a
 * CEC command through the root shell. It is a started service only, since onBind returns null.
 */
package com.talrobex.amltester.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import lib.root.shell.RootShell;

import com.talrobex.amltester.WakeLockHelper;
import com.talrobex.common.AppLog;
import com.talrobex.common.SystemUtils;

public final class PlatformAlarmService extends Service {

    private static final String TAG = PlatformAlarmService.class.getSimpleName();

    private static final String EXTRA_JOB_ID = "eji";
    private static final String EXTRA_DELAY = "ejd";

    public static Intent createIntent(Context context, int jobId) {
        Intent intent = new Intent(context, PlatformAlarmService.class);
        intent.putExtra(EXTRA_JOB_ID, jobId);
        return intent;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logDebug(TAG, "onStartCommand");
        try {
            runJob(intent);
        } finally {
            WakeLockHelper.release(intent);
            if (intent != null) {
                int jobId = intent.getIntExtra(EXTRA_JOB_ID, -1);
                long delay = intent.getLongExtra(EXTRA_DELAY, -1);
                // Reschedule the job while its delay is below the threshold
                if (delay < SystemUtils.ONE_MINUTE_MILLIS) {
                    SystemUtils.scheduleAlarm(this, jobId, delay);
                }
            } else {
                AppLog.logError(TAG, "onStartCommand null intent");
            }
        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    private void runJob(final Intent intent) {
        if (intent == null) {
            AppLog.logError(TAG, "Delivered intent is null");
            return;
        }
        final int id = intent.getIntExtra(EXTRA_JOB_ID, -1);
        AppLog.logDebug(TAG, "runJob id=" + id);
        // Ids other than 1, including the -1 default, match no case and only produce the debug
        // log.
        switch (id) {
            case 1:
                RootShell.getInstance().runCommand("echo \"40 8e 00\" > /sys/class/cec/cmd");
                break;
        }
    }
}
