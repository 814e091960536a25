package com.talrobex.amltester;

import com.talrobex.common.AppLog;
import com.talrobex.common.SystemUtils;

class TemperatureUpdater implements Runnable {

    final MainPreferencesActivity.HardwareFragment fragment;

    TemperatureUpdater(MainPreferencesActivity.HardwareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Stops once paused; the fragment's onResume posts it again.
        if (fragment.paused)
            return;

        try {
            fragment.addEntry(SystemUtils.getCpuTemperature());
        } catch (Exception ex) {
            AppLog.logErrorWithCause(MainPreferencesActivity.TAG, "temperature", ex);
        }
        // A pending post from before a pause and resume is dropped, so only one chain runs.
        fragment.activity.adView.removeCallbacks(this);
        fragment.activity.adView.postDelayed(this, 1000L);
    }
}
