/*
 * Three outcomes of a request; onSuccess receives the result as a string.
 */
package com.renlano.words.httprequests;

public interface AsyncTaskCallback {
    void onSuccess(String result);

    void onCancelled();

    void onError();
}
