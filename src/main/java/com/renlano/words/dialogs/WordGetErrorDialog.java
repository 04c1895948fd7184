package com.renlano.words.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.renlano.words.PlayActionsInterface;
import com.renlano.words.R;

public class WordGetErrorDialog extends DialogFragment{
    /**
     * This must be set through setPlayInterface before "Try again" is pressed, or the click calls
     * a null reference. It is not restored when the fragment is recreated, so a recreated dialog
     * closes at once; the recreated screen fetches its word again itself.
     */
    private PlayActionsInterface playInterface;

    public void setPlayInterface(PlayActionsInterface playInterface) {
        this.playInterface = playInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity(), null, R.string.description_get_no_inet);
        // Cancelling just closes the dialog without retrying, like the neutral button.
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.try_again, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playInterface.loadWord();
            }
        });
        builder.setNeutralButton(R.string.cancel, null);
        return builder.create();
    }
}
