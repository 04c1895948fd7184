/*
 * Callback for a delete-word request. Building it at once shows a cancelable loading dialog on the
 * given activity, and whichever callback arrives first closes that dialog. A successful reply's
 * "message" text is shown in a DeleteWordResultDialog. Errors, including replies that cannot be
 * parsed, show the send_word_error string in a SendWordResultDialog.
 */
package com.renlano.words.httprequests;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.renlano.words.R;
import com.renlano.words.dialogs.CustomAlertDialogBuilder;
import com.renlano.words.dialogs.DeleteWordResultDialog;
import com.renlano.words.dialogs.SendWordResultDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncDeleteWord implements AsyncTaskCallback {
    private Dialog progressDialog;
    private FragmentManager fragmentManager;
    Context context;

    public AsyncDeleteWord(Context c) {
        context = c;
        // The Context must be a FragmentActivity, or this cast throws. The fragment manager is
        // kept so the result dialogs can be shown later.
        fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder((FragmentActivity) context, R.string.please_wait, R.string.send_message);
        builder.showLoader(true);
        progressDialog = builder.create();
        // Cancelling only closes the loader and does not stop the request, so a later onSuccess or
        // onError still shows a result dialog.
        progressDialog.setCancelable(true);
        progressDialog.show();

    }

    @Override
    public void onSuccess(String result) {
        // The isShowing guard makes repeated dismissal harmless, for example when the JSON catch
        // calls onError after the loader has already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // A reply without valid JSON or a "message" key is reported as an error.
        try {
            JSONObject json = new JSONObject(result);
            String message = json.getString("message");
            DeleteWordResultDialog d = new DeleteWordResultDialog();
            Bundle args = new Bundle();
            args.putString("message", message);
            d.setArguments(args);
            d.show(fragmentManager, null);
        } catch (JSONException e) {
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
        args.putString("message", context.getResources().getString(R.string.send_word_error));
        d.setArguments(args);
        d.show(fragmentManager, null);
    }
}
