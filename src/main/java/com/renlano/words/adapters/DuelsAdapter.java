/*
 * Feeds a fixed array of duels to a list view, inflating one row per duel with its nick, its bet
 * beside a coin icon, and its timeout. The row whose duel id equals the id given at construction
 * is tinted green. Every position lookup goes through getItem, so the array order is the display
 * order.
 */
package com.renlano.words.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlano.words.Duel;
import com.renlano.words.Functions;
import com.renlano.words.R;
import com.renlano.words.Theming;

public class DuelsAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Backing array: its length is the row count, and positions index straight into it.
	 */
	private Duel[] duels;
	/**
	 * Id of the duel to highlight; a value that matches no duel's id highlights no row.
	 */
	private int duelId;

	public DuelsAdapter(Context context, Duel[] duels, int duelId) {
		this.context = context;
		this.duels = duels;
		this.duelId = duelId;
	}

	public int getCount() {
		return this.duels.length;
	}

	public Duel getItem(int position) {
		return this.duels[position];
	}

	/**
	 * Returns the duel's own id rather than the position, so a click listener receiving the item
	 * id gets the duel id, not the row index.
	 */
	public long getItemId(int position) {
		return this.getItem(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = vi.inflate(R.layout.adapter_duels, parent, false);
		RelativeLayout rlLayout = (RelativeLayout) rowView
				.findViewById(R.id.rlLayout);

		// Alpha 200 of 255 gives a mostly opaque green behind the row of the selected duel.
		if (this.duelId == this.getItem(position).getId()) {
			rlLayout.setBackgroundColor(Color.argb(200, 0, 255, 0));
		}

		TextView tvNick = (TextView) rowView.findViewById(R.id.tvNick);
		TextView tvBet = (TextView) rowView.findViewById(R.id.tvBet);
		TextView tvTimeout = (TextView) rowView.findViewById(R.id.tvTimeout);
		ImageView ivBet = (ImageView) rowView.findViewById(R.id.ivBet);
		ImageView ivTimeout = (ImageView) rowView.findViewById(R.id.ivTimeout);
		Theming.setTextViewStyle(new TextView[] { tvNick, tvBet, tvTimeout },
				this.context);

		tvNick.setText("" + this.getItem(position).getNick());
		tvBet.setText("" + this.getItem(position).getBet());
		ivBet.setImageResource(R.drawable.coin);
		// A timeout of zero or less means the duel has none: the clock icon is set to GONE so it
		// takes no space, and a dash replaces the time.
		if (this.getItem(position).getTimeout() > 0) {
			ivTimeout.setImageResource(R.drawable.timeout);
			tvTimeout.setText(Functions.secToHumanTime(this.getItem(position).getTimeout()));
		} else {
			ivTimeout.setVisibility(View.GONE);
			tvTimeout.setText("-");
		}
		return rowView;
	}
}
