package com.talrobex.amltester;

import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Wake locks held for service intents, keyed by the intent's "wakelockid" extra.
 */
public class WakeLockHelper {

    private static final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();

    /** Releases the wake lock held for this intent, if any. */
    public static void release(Intent intent) {
        if (intent == null || !intent.hasExtra("wakelockid"))
            return;
        PowerManager.WakeLock wl;
        synchronized (wakeLocks) {
            wl = wakeLocks.remove(intent.getIntExtra("wakelockid", 0));
        }
        if (wl != null && wl.isHeld())
            wl.release();
    }
}
