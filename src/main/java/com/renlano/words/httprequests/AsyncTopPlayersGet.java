/*
 * Loads two top-player tables, one overall and one weekly, into two GridViews. The constructor
 * shows a cancelable loader; cancelling it cancels HttpQuery.task and backs out of the activity.
 * On success, the reply's "players" and "week_players" arrays each become a list of display
 * strings. Each list goes to its grid through a TableArrayAdapter, with the index of the row whose
 * "iam" is 1, or -1 if no row has it. A parse failure or a request error closes the loader and,
 * unless the activity is finishing, shows a TopPlayersErrorDialog with the no-connection text.
 */
package com.renlano.words.httprequests;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

import com.renlano.words.HttpQuery;
import com.renlano.words.R;
import com.renlano.words.adapters.TableArrayAdapter;
import com.renlano.words.dialogs.CustomAlertDialogBuilder;
import com.renlano.words.dialogs.TopPlayersErrorDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTopPlayersGet implements AsyncTaskCallback {
    private Dialog dialog;
    private GridView grid_view;
    private GridView grid_view_week;
    private Context context;
    /**
     * The same object as context, cast once so isFinishing and onBackPressed can be called; the
     * constructor also requires it to be a FragmentActivity.
     */
    private Activity activity;

    public AsyncTopPlayersGet(Context c, GridView grid_view, GridView grid_view_week) {
        this.context = c;
        this.grid_view = grid_view;
        this.grid_view_week = grid_view_week;
        activity = (Activity)c;
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder((FragmentActivity) context, R.string.please_wait, R.string.load_top_players_message);
        builder.showLoader(true);
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (HttpQuery.task != null) {
                    HttpQuery.task.cancel(false);
                }
                // Backing out is skipped if the activity is already finishing.
                if (!activity.isFinishing()) {
                    activity.onBackPressed();
                }

            }
        });
        dialog.show();
    }

    @Override
    public void onSuccess(String result) {
        dialog.dismiss();
        if (context != null) {
            try {
                JSONObject json = new JSONObject(result);
                JSONArray players = json.getJSONArray("players");
                // Stays -1 when no entry has "iam" equal to 1. If several entries do, the last one
                // wins.
                int own_pos = -1;
                // For example, nick "Ann" with level "7" becomes "Ann (7 lvl.)".
                ArrayList<String> values = new ArrayList<>();
                for(int i=0; i< players.length(); i++) {
                    JSONObject player = players.getJSONObject(i);
                    // A player without "iam", "nick" or "level" throws JSONException, which fails
                    // the whole load.
                    if (player.getInt("iam") == 1) {
                        own_pos = i;
                    }

                    // The overall list shows the overall level; the weekly one below shows
                    // "week_level" through R.string.__words.
                    values.add(player.getString("nick") + " (" + player.getString("level")+" lvl.)");
                }
                TableArrayAdapter adapter = new TableArrayAdapter(context, values, own_pos);
                grid_view.setAdapter(adapter);

                // If "week_players" is missing or bad, the overall grid has already been filled
                // when the exception reaches onError.
                players = json.getJSONArray("week_players");
                own_pos = -1;
                ArrayList<String> values_week = new ArrayList<>();
                for(int i=0; i< players.length(); i++) {
                    JSONObject player = players.getJSONObject(i);
                    if (player.getInt("iam") == 1) {
                        own_pos = i;
                    }

                    // The string resource is formatted with nick and week_level as its two
                    // arguments.
                    values_week.add(activity.getString(R.string.__words, player.getString("nick"), player.getString("week_level")));
                }
                adapter = new TableArrayAdapter(context, values_week, own_pos);
                grid_view_week.setAdapter(adapter);
            } catch (JSONException e) {
                // A parse failure is shown as the loading error.
                e.printStackTrace();
                // onError calls dismiss again; a second dismiss on an already closed dialog has no
                // effect.
                onError();
            }
        }
    }

    @Override
    public void onCancelled() {
    }
    @Override
    public void onError() {
        dialog.dismiss();
        // After a cancel has called onBackPressed, the activity may be finishing, and then no
        // dialog is shown.
        if (!activity.isFinishing()) {
            Bundle args = new Bundle();
            args.putString("message", context.getResources().getString(R.string.description_get_no_inet));
            TopPlayersErrorDialog d = new TopPlayersErrorDialog();
            d.setArguments(args);
            d.show(((FragmentActivity) context).getSupportFragmentManager(), null);
        }
    }
}
