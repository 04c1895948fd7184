/*
 * Lets the player pick a bet and a timeout for a new duel, using two sliders and plus/minus
 * buttons, then sends them through the WebSocket client. Slider positions are steps: each bet step
 * is 50 coins and each timeout step is 30 seconds. The slider listeners keep the bet and timeout
 * fields, the value labels and the enabled state of the step buttons in line with each position.
 * The dialog restores the last confirmed positions from preferences and caps the bet by the
 * player's balls count. setWebSocketClient must be called before the confirm button is pressed.
 */
package com.renlano.words.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlano.words.Functions;
import com.renlano.words.R;
import com.renlano.words.activities.GeneralActivity;
import com.renlano.words.ws.WebSocketClient;

public class CreateDuelDialog extends DialogFragment implements
		View.OnClickListener {
	/**
	 * Set from outside through setWebSocketClient and used only when the player confirms.
	 */
	private WebSocketClient webSocketClient;
	private SeekBar sbBet;
	private SeekBar sbTimeout;
	private TextView tvBetValue;
	private TextView tvTimeoutValue;
	private RelativeLayout rlBetValue;
	private Button bBetMinus;
	private Button bBetPlus;
	private Button bTimeoutMinus;
	private Button bTimeoutPlus;
	private Button bYes;
	private Button bCancel;
	/**
	 * Bet in coins and timeout in seconds, derived from slider positions by the listeners; these
	 * amounts, not the positions, are sent.
	 */
	private int bet;
	private int timeout;
	private final int SEEK_BET_STEP = 50;
	private final int SEEK_TIMEOUT_STEP = 30;

	public void setWebSocketClient(WebSocketClient webSocketClient) {
		this.webSocketClient = webSocketClient;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_create_duel, null);
		builder.setView(v);

		this.bYes = (Button) v.findViewById(R.id.bYes);
		this.bCancel = (Button) v.findViewById(R.id.bCancel);
		this.sbBet = (SeekBar) v.findViewById(R.id.sbBet);
		this.sbTimeout = (SeekBar) v
				.findViewById(R.id.sbTimeout);
		this.tvBetValue = (TextView) v
				.findViewById(R.id.tvBetValue);
		this.tvTimeoutValue = (TextView) v
				.findViewById(R.id.tvTimeoutValue);
		this.rlBetValue = (RelativeLayout) v
				.findViewById(R.id.rlBetValue);
		this.bBetMinus = (Button) v
				.findViewById(R.id.bBetMinus);
		this.bBetPlus = (Button) v.findViewById(R.id.bBetPlus);
		this.bTimeoutMinus = (Button) v
				.findViewById(R.id.bTimeoutMinus);
		this.bTimeoutPlus = (Button) v
				.findViewById(R.id.bTimeoutPlus);
		this.sbBet
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Position 3 becomes a bet of 150; position 0 shows the no-bet text
						// instead of a number.
						CreateDuelDialog.this.bet = progress * SEEK_BET_STEP;
						if (CreateDuelDialog.this.bet > 0) {
							CreateDuelDialog.this.tvBetValue
									.setText("" + CreateDuelDialog.this.bet);
						} else {
							CreateDuelDialog.this.tvBetValue
									.setText(R.string.duel_no_bet);
						}
						// The minus button is disabled at position 0 and the plus button at the
						// maximum, so neither can step out of range.
						CreateDuelDialog.this.bBetMinus
								.setEnabled(CreateDuelDialog.this.sbBet
										.getProgress() != 0);
						CreateDuelDialog.this.bBetPlus
								.setEnabled(CreateDuelDialog.this.sbBet
										.getProgress() != CreateDuelDialog.this.sbBet
										.getMax());
					}
				});
		this.sbTimeout
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Position 4 becomes 120 seconds; position 0 shows the no-timeout text.
						CreateDuelDialog.this.timeout = progress * SEEK_TIMEOUT_STEP;
						if (CreateDuelDialog.this.timeout > 0) {
							CreateDuelDialog.this.tvTimeoutValue
									.setText(Functions
											.secToHumanTime(CreateDuelDialog.this.timeout));
						} else {
							CreateDuelDialog.this.tvTimeoutValue
									.setText(R.string.duel_no_timeout);
						}
						CreateDuelDialog.this.bTimeoutMinus
								.setEnabled(CreateDuelDialog.this.sbTimeout
										.getProgress() != 0);
						CreateDuelDialog.this.bTimeoutPlus
								.setEnabled(CreateDuelDialog.this.sbTimeout
										.getProgress() != CreateDuelDialog.this.sbTimeout
										.getMax());
					}
				});

		// These locals shadow the bet and timeout fields and hold slider positions read from
		// preferences. The defaults are position 1 (50 coins) and position 2 (60 seconds).
		int balls = GeneralActivity.preferences.getInt("balls", 0);
		int bet = GeneralActivity.preferences.getInt("duel_bet", 1);
		int timeout = GeneralActivity.preferences.getInt("duel_timeout", 2);
		// Integer division floors before ceil sees the value, so 120 balls give 120 / 50 = 2
		// steps, a bet of at most 100.
		int betMaxValue = (int) Math.ceil(balls / SEEK_BET_STEP);
		this.sbBet.setMax(betMaxValue);
		// A saved position beyond what the current balance allows is clamped down to the maximum,
		// and a negative one is raised to 0.
		if (bet > betMaxValue) {
			bet = betMaxValue;
		}
		if (bet < 0) {
			bet = 0;
		}
		this.sbBet.setProgress(bet);
		// With fewer than 50 balls no bet step is possible, so the bet row is hidden.
		if (betMaxValue <= 0) {
			this.rlBetValue.setVisibility(View.GONE);
		}

		// 20 steps of 30 seconds caps the timeout at 600 seconds.
		this.sbTimeout.setMax(20);
		if (timeout > this.sbTimeout.getMax()) {
			timeout = this.sbTimeout.getMax();
		}
		if (timeout < 0) {
			timeout = 0;
		}
		this.sbTimeout.setProgress(timeout);

		this.bBetMinus.setOnClickListener(this);
		this.bBetPlus.setOnClickListener(this);
		this.bTimeoutMinus.setOnClickListener(this);
		this.bTimeoutPlus.setOnClickListener(this);
		this.bYes.setOnClickListener(this);
		this.bCancel.setOnClickListener(this);

		AlertDialog dialog = builder.create();

		// Zero spacing lets the custom layout fill the dialog without the default inset.
		dialog.setView(v, 0, 0, 0, 0);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bBetMinus:
			// Button steps go through setProgress, so the slider listener updates the amounts and
			// labels just as a drag would.
			if (this.sbBet.getProgress() > 0) {
				this.sbBet.setProgress(this.sbBet.getProgress() - 1);
			}
			break;
		case R.id.bBetPlus:
			if (this.sbBet.getProgress() < this.sbBet.getMax()) {
				this.sbBet.setProgress(this.sbBet.getProgress() + 1);
			}
			break;
		case R.id.bTimeoutMinus:
			if (this.sbTimeout.getProgress() > 0) {
				this.sbTimeout.setProgress(this.sbTimeout.getProgress() - 1);
			}
			break;
		case R.id.bTimeoutPlus:
			if (this.sbTimeout.getProgress() < this.sbTimeout.getMax()) {
				this.sbTimeout.setProgress(this.sbTimeout.getProgress() + 1);
			}
			break;
		case R.id.bCancel:
			this.dismiss();
			break;
		case R.id.bYes:
			SharedPreferences.Editor editor = GeneralActivity.preferences
					.edit();
			// Positions, not amounts, are saved, so the next dialog restores the sliders and
			// clamps the bet against the balance at that time.
			editor.putInt("duel_bet", this.sbBet.getProgress());
			editor.putInt("duel_timeout", this.sbTimeout.getProgress());
			editor.apply();

			// Sends the amounts the listeners computed: coins and seconds.
			this.webSocketClient.createDuel(this.bet, this.timeout);
			this.dismiss();
			break;
		}
	}
}
