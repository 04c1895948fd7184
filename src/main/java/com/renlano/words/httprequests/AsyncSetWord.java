/*
 * Callback that takes no action on success, cancellation or error of a request.
 */
package com.renlano.words.httprequests;

public class AsyncSetWord implements AsyncTaskCallback {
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
