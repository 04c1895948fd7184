/*
 * Shows a hint built from the try_word string and the word in the fragment arguments, with no
 * title, a single close button and cancellation enabled.
 */
package com.renlano.words.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renlano.words.R;

public class HelpDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String word = getArguments().getString("word");

		CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(
				this.getActivity(),
				null,
				this.getString(R.string.try_word, word));
		dialog.setCancelable(true);
		dialog.setPositiveButton(
				R.string.close_btn, null);
		return dialog.create();
	}
}
