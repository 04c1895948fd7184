/*
 * Asks the user to rate the app, with the buttons stacked vertically by the
 * dialog_custom_vert_btns layout. Both the rate and the decline buttons set market_canceled to 1
 * in the default shared preferences. Rating also opens Functions.MARKET_URI with a view intent,
 * while the close button leaves the flag unchanged.
 */
package com.renlano.words.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.renlano.words.Functions;
import com.renlano.words.R;

public class RatePleaseDialog extends DialogFragment {
	private SharedPreferences preferences;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Kept in a field so the button listeners, which run later, can write to it.
		preferences = PreferenceManager
				.getDefaultSharedPreferences(this.getActivity());

		CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(
				this.getActivity(),
				null, R.string.please_rate_google_play, R.layout.dialog_custom_vert_btns);

		dialog.setCancelable(true);
		dialog.setPositiveButton(
			R.string.rate_btn,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = RatePleaseDialog.this.preferences
							.edit();
					editor.putInt("market_canceled", 1);
					editor.apply();

					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(Functions.MARKET_URI));
					RatePleaseDialog.this.startActivity(browserIntent);
				}
		});
		dialog.setNegativeButton(
			R.string.market_cancel,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = RatePleaseDialog.this.preferences
							.edit();
					editor.putInt("market_canceled", 1);
					editor.apply();
				}
		});
		// No listener: the builder still dismisses the dialog on click.
		dialog.setNeutralButton(R.string.close_btn, null);
		return dialog.create();
	}
}
