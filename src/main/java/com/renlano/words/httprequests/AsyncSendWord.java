/*
 * Callback for an add-word request. Building it immediately shows a cancelable loading dialog on
 * the given activity, and each callback closes that dialog if it is still open. A successful
 * reply's "message" text appears in a SendWordResultDialog. Errors and unparsable replies show the
 * add_word_error string in the same kind of dialog.
 */
package com.renlano.words.httprequests;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.renlano.words.R;
import com.renlano.words.dialogs.CustomAlertDialogBuilder;
import com.renlano.words.dialogs.SendWordResultDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncSendWord implements AsyncTaskCallback {
    private Dialog progressDialog;
    private FragmentManager fragmentManager;
    Context context;

    public AsyncSendWord(Context c) {
        this.context = c;
        // The Context must be a FragmentActivity, or the cast throws. Its fragment manager is kept
        // for showing the result dialogs.
        fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder((FragmentActivity) context, R.string.please_wait, R.string.send_message);
        builder.showLoader(true);
        progressDialog = builder.create();
        // Cancelling only hides the loader; the request keeps running, and its result dialog still
        // appears later.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    public void onSuccess(String result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Replies that are not valid JSON with a "message" key are reported as an error.
        try {
            JSONObject json = new JSONObject(result);
            String message = json.getString("message");
            SendWordResultDialog d = new SendWordResultDialog();
            Bundle args = new Bundle();
            args.putString("message", message);
            d.setArguments(args);
            d.show(fragmentManager, null);
        } catch (JSONException e) {
            // onError checks isShowing again, so the already dismissed loader is not closed twice.
            onError();
        }
    }

    @Override
    public void onCancelled() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onError() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        SendWordResultDialog d = new SendWordResultDialog();
        Bundle args = new Bundle();
        args.putString("message", context.getResources().getString(R.string.add_word_error));
        d.setArguments(args);
        d.show(fragmentManager, null);
    }
}
