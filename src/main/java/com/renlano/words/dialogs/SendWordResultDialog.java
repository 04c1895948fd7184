/*
 * Shows a dialog titled with the add-word string whose body is the "message" argument, with one
 * close button; the caller must set that argument, since getArguments() is read without a null
 * check.
 */
package com.renlano.words.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renlano.words.R;

public class SendWordResultDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String wordText= getArguments().getString("message");
        CustomAlertDialogBuilder builder=new CustomAlertDialogBuilder(getActivity(), R.string.add_word, wordText);
        builder.setNegativeButton(R.string.close_btn,null);
        return builder.create();
    }
}
