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
        private final String message;

        IabResult(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public boolean isSuccess() {
            return response == BILLING_RESPONSE_RESULT_OK;
        }

        public boolean isFailure() {
            return !isSuccess();
        }

        public String getMessage() {
            return message;
        }
    }

    public static class Purchase {
        private final String sku;
        private final String developerPayload;

        Purchase(String sku, String developerPayload) {
            this.sku = sku;
            this.developerPayload = developerPayload;
        }

        public String getSku() {
            return sku;
        }

        public String getDeveloperPayload() {
            return developerPayload;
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
        if (paidForTest) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "OK"),
                    new Purchase(sku, extraData));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing unavailable"), null);
        }
    }
}
