/*
 * Reapplies stored device settings when a broadcast arrives, provided the autostart preference is
 * on. restoreSettings reads each preference through AppPreferences and applies it through
 * SystemUtils, the root shell, or by starting TemperatureService. Most applied settings add one
 * line to a summary. If the summary has any lines, it is passed to Alarm as the text of a
 * repeating notification. The auto frame rate daemon is started last and adds nothing to the
 * summary.
 */
package com.talrobex.amltester.Receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.os.UserManagerCompat;
import android.util.Log;

import lib.root.shell.RootShell;

import com.talrobex.amltester.R;
import com.talrobex.amltester.service.TemperatureService;
import com.talrobex.common.AppPreferences;
import com.talrobex.common.SystemUtils;

import java.io.File;

public class AutoStart extends BroadcastReceiver {

    private static final String TAG = AutoStart.class.getSimpleName();

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The action is logged but not checked, so the restore runs for whatever intent this
        // receiver is given.
        Log.d(TAG, "onReceive: action=" + action + ", user unlocked=" + UserManagerCompat.isUserUnlocked(context));
        if (AppPreferences.getInstance(context).isAutostart())
            restoreSettings(context);
    }

    public static void restoreSettings(Context context) {
        // Collects one line for each setting that reports an applied value; the temperature
        // service and the daemon add no line.
        StringBuilder sb = new StringBuilder();

        if (AppPreferences.getInstance(context).isTempStatusbar()) {
            // The temperature service is started without adding a summary line.
            context.startService(new Intent(context, TemperatureService.class));
        }

        if (AppPreferences.getInstance(context).isFrateEnabled()) {
            SystemUtils.setDisplayModeWorldWritable();
            sb.append(context.getString(R.string.notification_frame)).append("\n");
        }

        if (AppPreferences.getInstance(context).isRgbEnabled()) {
            sb.append(context.getString(R.string.notification_rgb)).append("\n");
            SystemUtils.setHdmiRgbMode(true);
        }

        int vppValue = AppPreferences.getInstance(context).getBrightnessValue();
        // A stored value of -1 means brightness was never set, so it is skipped; any other value,
        // including 0, is applied.
        if (vppValue != -1) {
            sb.append(context.getString(R.string.notification_brightness)).append("\n");
            SystemUtils.setVppBrightness(vppValue);
        }

        vppValue = AppPreferences.getInstance(context).getContrastValue();
        if (vppValue != -1) {
            sb.append(context.getString(R.string.notification_contrast)).append("\n");
            SystemUtils.setVppContrast(vppValue);
        }

        if (AppPreferences.getInstance(context).isCecEnabled()) {
            sb.append(context.getString(R.string.notification_cec)).append("\n");
            SystemUtils.scheduleDelayedJob(context);
        }

        String key = context.getString(R.string.key_pref_auto_frame_rate);
        // Only acts if the key was ever written, and applies the stored on/off value it shows.
        if (AppPreferences.getInstance(context).getPreferences().contains(key)) {
            boolean autoFrameRate = AppPreferences.getInstance(context).getPreferences().getBoolean(key, false);
            // The line is labelled with the title_pref_autostart string and ends with "on" or
            // "off" for the stored value.
            sb.append(context.getString(R.string.title_pref_autostart))
                    .append(": ")
                    .append(autoFrameRate ? "on" : "off")
                    .append("\n");
            SystemUtils.setTvPolicyFrAuto(autoFrameRate);
        }

        // Noise reduction is always written with its stored value, so off is applied too; when it
        // is on, the value is set a second time and a line is added.
        SystemUtils.setNr2Enabled(AppPreferences.getInstance(context).isNoiseReduction());
        if (AppPreferences.getInstance(context).isNoiseReduction()) {
            sb.append(context.getString(R.string.notification_nr)).append("\n");
            SystemUtils.setNr2Enabled(true);
        }

        key = context.getString(R.string.key_pref_deinterlace);
        // As with auto frame rate, a key that was never written leaves the deinterlace setting
        // alone; a stored false still applies and adds a line such as "<label>: off".
        if (AppPreferences.getInstance(context).getPreferences().contains(key)) {
            sb.append(context.getString(R.string.pref_di))
                    .append(": ");
            boolean bypassAll = AppPreferences.getInstance(context).getPreferences().getBoolean(key, false);
            sb.append(bypassAll ? "on" : "off")
                    .append("\n");
            SystemUtils.setBypassAll(bypassAll);
        }

        key = context.getString(R.string.key_pref_error_recovery);
        if (AppPreferences.getInstance(context).getPreferences().contains(key)) {
            sb.append(context.getString(R.string.pref_erec))
                    .append(": ");
            boolean errorRecovery = AppPreferences.getInstance(context).getPreferences().getBoolean(key, false);
            sb.append(errorRecovery ? "on" : "off")
                    .append("\n");
            SystemUtils.setErrorRecoveryMode(errorRecovery);
        }

        if (AppPreferences.getInstance(context).isInitdSupport()) {
            // Each entry in the folder is run with "sh <path>" through the root shell, in whatever
            // order listFiles returns them.
            File file = new File("/system/etc/init.d");
            if (file.exists() && file.isDirectory()) {
                sb.append(context.getString(R.string.notification_initd)).append("\n");
                File[] files = file.listFiles();
                // listFiles gives null when the folder can't be read.
                for (File f : files != null ? files : new File[0]) {
                    RootShell.getInstance().runCommand("sh " + f.getAbsolutePath());
                }
            }
        }

        // The notification is sent only if some setting added a line; trim removes the trailing
        // newline of the last line.
        if (sb.length() > 0) {
            // The intent carries no "ID" extra, so Alarm uses id 0 for both the notification and
            // the alarm request code.
            Intent alarmIntent = new Intent(context, Alarm.class);
            alarmIntent.putExtra(Intent.EXTRA_TEXT, sb.toString().trim());
            new Alarm().scheduleRepeating(context, alarmIntent);
        }

        if (AppPreferences.getInstance(context).isAutoFrameRateDaemon()) {
            SystemUtils.startAfrService();
        }
    }

}
