/*
 * Keeps a static reference to the Application object for code that has no context. At startup it
 * points the logger at the application, registers the job creator with the job manager and, on
 * Android 8 and later, creates two notification channels.
 */
package com.talrobex.common;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.evernote.android.job.JobManager;
import com.talrobex.amltester.R;

public class BaseApp extends Application {
    /**
     * instance is null until onCreate runs, so the static getters return null before then and
     * getStringRes throws a NullPointerException.
     */
    private static BaseApp instance;

    public static Context getContext() {
        return instance;
    }

    public static BaseApp getInstance() {
        return instance;
    }

    public static String getStringRes(int resId) {
        return instance.getString(resId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppLog.setContext(this);
        JobManager.create(this).addJobCreator(new CheckJobCreator());
        createNotificationChannels();
    }

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // "amlNotif" is the channel the foreground service's notification uses. "alarm" is
                // low importance, so its notifications make no sound.
                nm.createNotificationChannel(new NotificationChannel("amlNotif",
                        getString(R.string.channel_notif), NotificationManager.IMPORTANCE_DEFAULT));
                nm.createNotificationChannel(new NotificationChannel("alarm",
                        getString(R.string.channel_alarm), NotificationManager.IMPORTANCE_LOW));
            }
        }
    }
}
