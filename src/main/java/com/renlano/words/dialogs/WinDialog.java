package com.renlano.words.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.renlano.words.R;

public class WinDialog extends DialogFragment {
    /**
     * These fields are set by the caller rather than taken from the arguments, so they are not
     * restored when the fragment is recreated; a recreated dialog therefore closes at once.
     */
    String congratulations;
    CustomAlertDialogBuilder builder;
    View.OnClickListener onClickListener;
    int resourceID;
    public void setCongratulations(String cong){congratulations=cong;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // When no text was given, the default congratulations string is used.
        if (congratulations==null) {
            congratulations = getActivity().getResources().getString(R.string.congratulations);
        }
        builder=new CustomAlertDialogBuilder(getActivity(),null,congratulations);
        // The player must pick the positive action, because back or an outside tap does not close
        // the dialog.
        builder.setCancelable(false);
        // resourceID must be set through setPositiveButton before the dialog is shown, otherwise
        // the string lookup fails.
        builder.setPositiveButton(getActivity().getResources().getString(resourceID), onClickListener);
        return builder.create();
    }
    public void setPositiveButton (int id, View.OnClickListener listener){
        onClickListener=listener;
        resourceID=id;
    }

}
