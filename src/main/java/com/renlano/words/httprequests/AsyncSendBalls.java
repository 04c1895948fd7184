/*
 * Callback for a balls request that stores the given context but takes no action on any outcome.
 */
package com.renlano.words.httprequests;

import android.content.Context;

public class AsyncSendBalls implements AsyncTaskCallback {
    public Context context;

    public AsyncSendBalls(Context c) {
        this.context = c;
    }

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
