/*
 * Copies the boolean "state" extra of each broadcast into the activity's hdmiPlugged flag. An
 * intent without that extra counts as false.
 */
package com.talrobex.amltester;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HdmiReceiver extends BroadcastReceiver {

    final MainPreferencesActivity activity;

    HdmiReceiver(MainPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.hdmiPlugged = intent.getBooleanExtra("state", false);
    }
}
