/*
 * Passes an alarm broadcast on to PlatformAlarmService. createIntent tags a broadcast with a job
 * id under "eji". onReceive copies that id, plus the "ejd" delay, into a service intent and starts
 * the service. A null intent or one without a job id is logged and dropped.
 */
package com.talrobex.amltester.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talrobex.amltester.service.PlatformAlarmService;

public class PlatformAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = PlatformAlarmReceiver.class.getSimpleName();

    public static Intent createIntent(Context context, int jobId) {
        return new Intent(context, PlatformAlarmReceiver.class).putExtra("eji", jobId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra("eji")) {
            Log.e(TAG, "onReceive ERROR");
            return;
        }
        int jobId = intent.getIntExtra("eji", -1);
        Log.d(TAG, "onReceive: jobId=" + jobId);
        Intent i = PlatformAlarmService.createIntent(context, jobId);
        // A missing delay is passed on as -1.
        i.putExtra("ejd", intent.getLongExtra("ejd", -1));
        context.startService(i);
    }
}
