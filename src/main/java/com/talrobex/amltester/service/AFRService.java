/*
 * On creation the service goes to the foreground with an ongoing notification and posts its first
 * check to a main-thread handler. Each tick picks a status code from whether the daemon runs and
 * whether the throttle has given up, starting the daemon when needed. The status object holds the
 * last code, and a toast runnable is posted only when that code changes. On destruction the
 * pending check is removed before the daemon is stopped.
 */
package com.talrobex.amltester.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.talrobex.amltester.FailureThrottle;
import com.talrobex.amltester.IniConfig;
import com.talrobex.amltester.R;
import com.talrobex.common.AppLog;

/**
 * A foreground service that watches the AFR daemon every three seconds and restarts it until
 * FailureThrottle gives up. Each change of status is shown as a toast.
 */
public class AFRService extends Service {

    private static final String TAG = AFRService.class.getSimpleName();

    /** The current status; code is a string resource id, 0 before the first tick. */
    static class Status {
        int code;
    }

    /**
     * The handler uses the main looper, so ticks and toast runnables run on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Status status = new Status();

    private final FailureThrottle throttle = new FailureThrottle(TAG);
    private final Runnable tickRunnable = new ServiceTickRunnable(this);
    private IniConfig iniConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        iniConfig = new IniConfig(this);
        // BaseApp creates the "amlNotif" channel on Android 8 and later. 7373 is this
        // notification's id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "amlNotif");
        builder.setSmallIcon(R.drawable.ic_build_white_24dp);
        builder.setContentTitle(getString(R.string.title_afrd));
        builder.setContentText(getString(R.string.afrd_service_text));
        builder.setOngoing(true);
        startForeground(7373, builder.build());
        handler.post(tickRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not used.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending tick is removed first, because a tick running after stopDaemon could start
        // the daemon again.
        handler.removeCallbacks(tickRunnable);
        iniConfig.stopDaemon();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * First tick with the daemon down: the code is 0, so no failure is counted and the result is
     * afrd_started. The next tick, still down, counts one failure and, unless the throttle gives
     * up, gives afrd_restarted. Later restarts keep afrd_restarted, so they show no new toast.
     */
    void tick() {
        int code;
        if (iniConfig.isDaemonRunning()) {
            code = R.string.afrd_running;
        } else if (throttle.getGaveUp()) {
            code = R.string.afrd_gave_up;
        } else {
            // The first start is not a failure; later ones are counted.
            if (status.code != 0)
                throttle.recordFailure();
            if (throttle.getGaveUp()) {
                code = R.string.afrd_gave_up;
            } else {
                AppLog.logInfo(TAG, "tick: daemon not running, starting it");
                iniConfig.startDaemon();
                code = status.code == 0 ? R.string.afrd_started : R.string.afrd_restarted;
            }
        }
        // Comparing codes means each status is shown once. status.code also tells the next tick
        // whether a start has already happened.
        if (code != status.code) {
            status.code = code;
            handler.post(new ToastRunnable(this));
        }
    }
}
