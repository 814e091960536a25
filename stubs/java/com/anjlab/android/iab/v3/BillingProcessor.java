// Stand-in for the billing library's BillingProcessor: nothing is ever paid; only setPurchasedForTest marks a purchase.
package com.anjlab.android.iab.v3;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {
    public interface IBillingHandler {
        void onBillingInitialized();

        void onBillingError(int errorCode, Throwable error);
    }

    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private final Set<String> purchased = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IBillingHandler billingHandler;

    /**
     * The license key is ignored here, while the library uses it to check purchase signatures.
     */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler billingHandler) {
        this.billingHandler = billingHandler;
        final boolean available = isIabServiceAvailable(context);
        handler.post(() -> {
            IBillingHandler h = this.billingHandler;
            if (h == null)
                return;
            if (available) {
                h.onBillingInitialized();
            } else {
                h.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            }
        });
    }

    public static boolean isIabServiceAvailable(Context context) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }

    public boolean e(String productId) {
        return purchased.contains(productId);
    }

    public void setPurchasedForTest(String productId) {
        purchased.add(productId);
    }

    /**
     * Unlike the library, which unbinds from the billing service here, this only drops the handler
     * and any pending start-up callback.
     */
    public void release() {
        billingHandler = null;
        handler.removeCallbacksAndMessages(null);
    }
}
