/*
 * Callback for a GCM key request that ignores success, cancellation and errors.
 */
package com.renlano.words.httprequests;

public class AsyncSetGcmKey implements AsyncTaskCallback {
    @Override
    public void onSuccess(String result) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onError() {

    }
}
