/*
 * Stand-in for the in-app billing helper (the store's billing service cannot be had here). It
 * always answers unpaid: a purchase fails, unless a test has called setPaidForTest itself.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static boolean paidForTest = false;

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabResult {
        private final int response;

        IabResult(int response) {
            this.response = response;
        }

        public boolean isFailure() {
            return response != BILLING_RESPONSE_RESULT_OK;
        }
    }

    public static class Purchase {
        private final String sku;

        Purchase(String sku) {
            this.sku = sku;
        }

        public String getSku() {
            return sku;
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Only a test may make the stand-in answer paid.
     */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Calls the listener at once here; the real helper reports the result later, through
        // handleActivityResult.
        if (paidForTest) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
        }
    }
}
