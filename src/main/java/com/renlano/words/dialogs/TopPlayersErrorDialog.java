/*
 * Shows the "message" argument as an untitled error dialog whose only button sends the hosting
 * activity back, so dismissing the error also leaves the screen whose top-players request failed.
 */
package com.renlano.words.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.renlano.words.R;

public class TopPlayersErrorDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String error=getArguments().getString("message");
        CustomAlertDialogBuilder builder=new CustomAlertDialogBuilder(getActivity(), null, error);
        builder.setNegativeButton(R.string.close_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to the activity's back handling instead of only closing the dialog, so
                // the user returns to the previous screen.
                getActivity().onBackPressed();
            }
        });

        return builder.create();
    }
}
