/*
 * Turns a received intent into a notification and schedules that intent as a repeating alarm.
 * onReceive uses the EXTRA_TEXT string as ticker, body and expanded text, and the int "ID" extra
 * as the notification id. A tap on the notification opens MainPreferencesActivity.
 * scheduleRepeating hands the same intent to AlarmManager, using its "ID" extra as the
 * PendingIntent request code, so each id gets its own alarm.
 */
package com.talrobex.amltester.Receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.talrobex.amltester.MainPreferencesActivity;
import com.talrobex.amltester.R;

public class Alarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the notification is built and posted and
        // during the one-second pause before it is released below.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wakeLock.acquire();
        String msg = intent.getStringExtra(Intent.EXTRA_TEXT);
        String title = context.getString(R.string.title_alarm);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainPreferencesActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alarm");
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(msg);
        style.setBigContentTitle(title);
        builder.setStyle(style);
        builder.setSmallIcon(R.drawable.ic_build_white_24dp);
        builder.setTicker(msg);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setCategory("sys");
        // With only-alert-once set, sound and vibration play only the first time this id is posted
        // while the notification is still showing.
        builder.setOnlyAlertOnce(true);
        Notification notification = builder.build();

        // A missing "ID" extra gives 0, and posting again with an id already in use replaces that
        // notification instead of adding one.
        int id = intent.getIntExtra("ID", 0);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(id, notification);

        // The interrupt flag is restored rather than swallowed, and the wake lock is released on
        // the next line in either case.
        try{ Thread.sleep(1000); } catch(InterruptedException e){ Thread.currentThread().interrupt(); }

        wakeLock.release();
    }

    // Delivers the intent to this receiver right away, then repeats it with a long interval
    public void scheduleRepeating(Context context, Intent intent) {
        // The id is also the request code, so alarms built from intents with different "ID" extras
        // do not share one PendingIntent.
        int id = intent.getIntExtra("ID", 0);
        AlarmManager mgr = getAlarmManager(context);
        // RTC_WAKEUP with the current wall-clock time as the first trigger wakes the device and
        // fires at once.
        mgr.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                600000000L, // about a week
                PendingIntent.getBroadcast(context, id, intent, 0));
    }

    private AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
