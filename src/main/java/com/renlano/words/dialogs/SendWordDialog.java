/*
 * Offers to submit the word given in the fragment arguments. Confirming closes the dialog and
 * sends a word_add_request through HttpQuery, carrying the id from Functions.getAndroidID and the
 * word, with AsyncSendWord handling the result.
 */
package com.renlano.words.dialogs;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.renlano.words.Functions;
import com.renlano.words.HttpQuery;
import com.renlano.words.R;
import com.renlano.words.httprequests.AsyncSendWord;

public class SendWordDialog extends DialogFragment {

	/**
	 * Stored in a field so the click listener, which runs after onCreateDialog has returned, can
	 * read it.
	 */
	private String word;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		word = getArguments().getString("word");

		CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(getActivity(), R.string.add_word, getString(R.string.add_word_title_part1,word));


		dialog.setPositiveButton(
			this.getString(R.string.add_word_btn),
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismisses first, then builds the request; getActivity is still read after
					// this for AsyncSendWord and the id lookup.
					SendWordDialog.this.dismiss();
					AsyncSendWord asyncSendWord = new AsyncSendWord(
							SendWordDialog.this.getActivity());
					HttpQuery connect = new HttpQuery(asyncSendWord, false);
					// The word is URL-encoded, since it can hold any characters.
					connect.send("word_add_request?id="
							+ Functions.getAndroidID(SendWordDialog.this.getActivity())
							+ "&word=" + Uri.encode(SendWordDialog.this.word));
				}
		});
		dialog.setNeutralButton(
			this.getActivity().getResources().getString(R.string.close_btn),
			null);

		return dialog.create();
	}
}
