/*
 * Keeps a foreground notification that shows the CPU temperature. onCreate builds the first
 * notification. If that works, the service goes to the foreground under id 7372 and starts a
 * thread that rebuilds and reposts the notification every five seconds; if it fails, the service
 * stops itself. onDestroy clears the thread's running flag, interrupts it and removes the
 * foreground notification. The notification field is written by updateNotification on both the
 * main thread and the monitor thread.
 */
package com.talrobex.amltester.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.talrobex.amltester.R;
import com.talrobex.common.AppLog;
import com.talrobex.common.SystemUtils;

import java.util.Locale;

public class TemperatureService extends Service {

    private static final String TAG = TemperatureService.class.getSimpleName();

    public Notification notification;

    public TemperatureThread monitorThread;

    public TemperatureService() {
        // One thread is made per service instance, and a Thread can be started only once, so each
        // instance runs at most one refresh loop.
        monitorThread = new TemperatureThread();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        updateNotification();
        if (notification != null) {
            startForeground(7372, notification);
            // Set before the start, so an onDestroy that comes first still stops the thread.
            monitorThread.running = true;
            monitorThread.start();
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // If onCreate stopped itself because building failed, running is still false and there is
        // no thread or foreground state to undo.
        if (monitorThread.running) {
            monitorThread.running = false;
            monitorThread.interrupt();
            stopForeground(true);
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void updateNotification() {
        try {
            float temperature = SystemUtils.getCpuTemperature();
            // For example, 45.5 degrees is shown as "45.50 ℃".
            String tempStr = String.format(Locale.ENGLISH, "%.2f \u2103", temperature);

            // A tap opens the app's launch intent from the package manager.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage( this.getPackageName() ), PendingIntent.FLAG_UPDATE_CURRENT);

            int resId = getTemperatureIcon(temperature);
            // When no drawable matches the temperature, the generic build icon is used instead.
            if (resId == 0)
                resId = R.drawable.ic_build_white_24dp;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "amlNotif");
            builder.setSmallIcon(resId);
            builder.setContentTitle("CPU Temperature");
            builder.setContentText(tempStr);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setContentIntent(pendingIntent);
            builder.setDefaults(32);
            builder.setOnlyAlertOnce(true);
            notification = builder.build();
        }
        catch (Exception e)
        {
            // Any failure while reading the temperature or building the notification leaves the
            // field null. onCreate then stops the service, and the thread skips that refresh.
            notification = null;
            AppLog.logErrorWithCause(TAG, "", e);
        }
    }

    private int getTemperatureIcon(float temperature) {
        // The value is rounded to a whole number, right-aligned in three places, and the padding
        // spaces become zeros. For example, 45.4 gives "temperature_045" and 7.2 gives
        // "temperature_007".
        String temperatureStr = String.format(Locale.ENGLISH, "%3.0f", temperature);
        String resName = "temperature_" + temperatureStr.replaceAll("\\s", "0");

        // getIdentifier returns 0 when no drawable has that name, which the caller treats as "no
        // icon".
        return getResources().getIdentifier(resName, "drawable", this.getPackageName());
    }

    private class TemperatureThread extends Thread {
        /**
         * volatile makes the flag cleared by onDestroy on the main thread visible to the loop.
         */
        volatile boolean running = false;

        @Override
        public void run() {
            while (running) {
                try {
                    // Refresh the notification every five seconds
                    Thread.sleep(5_000);
                    // Rechecked after the sleep so no update is posted once onDestroy has cleared
                    // the flag. A failed refresh leaves the last notification shown.
                    if (running) {
                        updateNotification();
                        if (notification != null)
                            NotificationManagerCompat.from(TemperatureService.this.getApplicationContext()).notify(7372, notification);
                    }
                } catch (InterruptedException e) {
                    // Restoring the interrupt does not end the loop; only the running flag does.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
