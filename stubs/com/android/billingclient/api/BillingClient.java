/*
 * Stand-in for Play billing, which is not served here and has no store to talk to: every purchase
 * comes back unpaid, unless a test's own call to setPaidForTest says paid.
 */
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

public class BillingClient {

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(boolean paid, String product);
    }

    private static boolean paid = false;
    private final PurchasesUpdatedListener listener;

    public BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static void setPaidForTest(boolean paid) {
        BillingClient.paid = paid;
    }

    public void launchBillingFlow(final String product) {
        final boolean answer = paid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(answer, product);
            }
        });
    }
}
