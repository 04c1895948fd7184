package com.renlano.words.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renlano.words.R;

/**
 * Tells that a word's description could not be had; "title" and "message" come from the
 * arguments, and a missing title hides the title view.
 */
public class WordDescriptionErrorDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Arguments must be set before the dialog is shown; a missing key gives null.
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity(),
                getArguments().getString("title"), getArguments().getString("message"));
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.close_btn, null);
        return builder.create();
    }
}
