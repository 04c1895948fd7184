/*
 * Fetches and shows the description of one word. The constructor shows a loading dialog whose
 * cancel sets user_cancelled and calls cancel(false) on HttpQuery.task. When a reply or an error
 * arrives, the dialog is closed and complete becomes true. Unless the user cancelled, a
 * WordDescriptionDialog or a WordDescriptionErrorDialog is then shown. A cancelled request only
 * clears the flag, so its late result stays silent.
 */
package com.renlano.words.httprequests;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.renlano.words.HttpQuery;
import com.renlano.words.PlayActionsInterface;
import com.renlano.words.R;
import com.renlano.words.dialogs.CustomAlertDialogBuilder;
import com.renlano.words.dialogs.WordDescriptionDialog;
import com.renlano.words.dialogs.WordDescriptionErrorDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncDescriptionGet implements AsyncTaskCallback {
    public Context context;
    private String word;
    private Dialog dialog;
    /**
     * Set by the cancel listener. The next onSuccess or onError uses it to drop its result, then
     * resets it to false.
     */
    private Boolean user_cancelled = false;
    /**
     * Becomes true once a reply or an error has been handled; onCancelled leaves it unchanged.
     */
    public Boolean complete = false;

    public AsyncDescriptionGet(PlayActionsInterface play_interface, String word) {
        // The interface's context must be a FragmentActivity, because it is cast that way to build
        // and show the dialogs.
        this.context = play_interface.getContext();
        this.word = word;
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder((FragmentActivity) context, R.string.loading, R.string.description_get_message);
        builder.showLoader(true);
        dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (HttpQuery.task != null) {
                    // The flag is set before the cancel request, so a reply that is still
                    // delivered afterwards is dropped instead of displayed.
                    user_cancelled = true;
                    HttpQuery.task.cancel(false);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onSuccess(String result) {
        dialog.dismiss();
        // With a null context nothing happens beyond dismissing the loader; complete stays false.
        if (context != null) {
            complete = true;
            if (user_cancelled) {
                user_cancelled = false;
            } else {
                Bundle d_args = new Bundle();
                try {
                    // A reply missing "title" or "description" raises JSONException. It then goes
                    // to the error dialog with the generic error_message title.
                    JSONObject json = new JSONObject(result);
                    String title = json.getString("title");
                    String description = json.getString("description");
                    d_args.putString("title", title);
                    d_args.putString("description", description);
                    d_args.putString("word", word);
                    WordDescriptionDialog d = new WordDescriptionDialog();
                    d.setArguments(d_args);
                    d.show(((FragmentActivity) context).getSupportFragmentManager(), null);
                } catch (JSONException e) {
                    d_args.putString("title", context.getString(R.string.error_message));
                    d_args.putString("message", context.getString(R.string.description_get_error_message));
                    WordDescriptionErrorDialog d = new WordDescriptionErrorDialog();
                    d.setArguments(d_args);
                    d.show(((FragmentActivity) context).getSupportFragmentManager(), null);
                }
            }
        }
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onError() {
        dialog.dismiss();
        // The error dialog is shown only while the activity is not finishing. The cast assumes the
        // context is an Activity.
        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            complete = true;
            if (!user_cancelled) {
                Bundle d_args = new Bundle();
                // No title is given here, unlike the parse-error path in onSuccess, which passes
                // error_message.
                d_args.putString("title", null);
                d_args.putString("message", context.getResources().getString(R.string.description_get_no_inet));
                WordDescriptionErrorDialog d = new WordDescriptionErrorDialog();
                d.setArguments(d_args);
                d.show(((FragmentActivity) context).getSupportFragmentManager(), null);
            } else {
                user_cancelled = false;
            }
        }
    }
}
