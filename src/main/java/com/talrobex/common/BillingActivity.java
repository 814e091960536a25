/*
 * A base activity that starts a billing processor with itself as the callback and listens for
 * connectivity broadcasts only while resumed. The billing callbacks call the updateTitle,
 * enableControls and disableControls hooks. These hooks and the network callbacks are empty here,
 * for subclasses to override, and the showToast helpers give them short toasts.
 */
package com.talrobex.common;

import android.net.ConnectivityManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.talrobex.common.network.NetworkStateReceiver;

public class BillingActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler,
        NetworkStateReceiver.NetworkStateListener {
    private static final String TAG = "b";
    private static final String LICENSE_KEY = "LICENSE_KEY_PLACEHOLDER";

    /**
     * Public so subclasses can use it. It is created in onCreate and released in onDestroy.
     */
    public BillingProcessor billingProcessor;
    private NetworkStateReceiver networkStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingProcessor = new BillingProcessor(this, LICENSE_KEY, this);
        networkStateReceiver = new NetworkStateReceiver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the two calls paired. Unregistering
        // a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(networkStateReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that comes before the processor was set.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBillingInitialized() {
        // Once billing is ready, the title is updated first and then the controls are enabled.
        updateTitle();
        enableControls();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Controls are disabled on any billing error, and only the code is written to the log.
        AppLog.logError(TAG, "onBillingError: " + errorCode);
        disableControls();
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showToastResource(int resId) {
        showToast(getString(resId));
    }

    /**
     * These hooks do nothing here; subclasses override the ones they need.
     */
    public void updateTitle() {
    }

    public void enableControls() {
    }

    public void disableControls() {
    }

    @Override
    public void onNetworkConnected() {
    }

    @Override
    public void onNetworkDisconnected() {
    }
}
