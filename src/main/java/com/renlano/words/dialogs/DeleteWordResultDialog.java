/*
 * Shows the message from the fragment arguments under the delete-word title with a single close
 * button; setCancelable is never called, so the dialog closes only through that button.
 */
package com.renlano.words.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renlano.words.R;

public class DeleteWordResultDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString("message");

		CustomAlertDialogBuilder dd = new CustomAlertDialogBuilder(
				this.getActivity(),
				R.string.delete_word,
				message);
		dd.setNegativeButton(R.string.close_btn, null);
		return dd.create();
	}
}
