/*
 * Sends a GET request to the fixed game server on a background thread and reports the outcome to a
 * callback on the UI thread. The callback gets onSuccess with the body for a 200 response, onError
 * for any other status or an I/O failure, and onCancelled when the task is cancelled. The static
 * task field points at the most recently started request and is cleared when that request ends.
 */
package com.renlano.words;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.renlano.words.httprequests.AsyncTaskCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpQuery {
    private static String TAG = "DEBUG_HTTP_QUERY";
    private AsyncTaskCallback callback;
    public static AsyncTask<String, String, String> task;
    private boolean error = false;
    private boolean parallel = true;

    /**
     * When parallel is true, requests run on the shared thread pool instead of the default serial
     * executor.
     */
    public HttpQuery(AsyncTaskCallback callback, boolean parallel) {
        this.callback = callback;
        this.parallel = parallel;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void send(String uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && parallel) {
            HttpQuery.task = new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        } else {
            HttpQuery.task = new RequestTask().execute(uri);
        }
    }

    class RequestTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;
            try {
                String url = uri[0];
                String host = Functions.HTTP_PROTOCOL + "://" + Functions.HOST + "/";

                Log.d(TAG, "URL: " + host + url.replace(" ", "%20"));

                response = httpclient.execute(new HttpGet(host + url.replace(" ", "%20")));
                StatusLine statusLine = response.getStatusLine();
                // Only status 200 counts as success; any other status closes the body and throws,
                // so it takes the same error path as a network failure.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // The body is decoded with the platform's default charset.
                    responseString = out.toString();
                } else{
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
                // Set on the worker thread and read in onPostExecute, which decides between
                // onError and onSuccess.
                error = true;
                e.printStackTrace();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            Log.d(TAG, "Response: " + error);

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (error) {
                callback.onError();
            } else {
                callback.onSuccess(result);
            }

            // Clears the shared handle once this request has reported its result.
            HttpQuery.task = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            callback.onCancelled();

            HttpQuery.task = null;
        }
    }
}
