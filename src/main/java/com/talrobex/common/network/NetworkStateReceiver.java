/*
 * Broadcast receiver that reads the active network on each broadcast and calls the listener's
 * connected or disconnected method. It never looks at the intent, so the filter it is registered
 * with decides when it runs.
 */
package com.talrobex.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateListener {
        void onNetworkConnected();

        void onNetworkDisconnected();
    }

    private final NetworkStateListener listener;

    public NetworkStateReceiver(NetworkStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as disconnected.
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        if (ni != null && ni.isConnected()) {
            listener.onNetworkConnected();
        } else {
            listener.onNetworkDisconnected();
        }
    }
}
