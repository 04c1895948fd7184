/*
 * Shows one cell per season, numbered from 1, with an image for how far that season's progress has
 * reached in quarter steps. Each Word in the list supplies a progress and a count. getView turns
 * their ratio into a bucket from 0 to 4 and picks the matching progress drawable. The font loaded
 * once in the constructor is reused for every cell's label.
 */
package com.renlano.words.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlano.words.R;
import com.renlano.words.Word;

import java.util.ArrayList;

public class SeasonsAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<Word> values;
	/**
	 * Loaded from the palm.ttf asset once per adapter, so getView does not read the asset for each
	 * row.
	 */
	Typeface tf;

	public SeasonsAdapter(Context context, ArrayList<Word> values) {
		this.context = context;
		this.values = values;
		tf = Typeface.createFromAsset(context.getAssets(), "palm.ttf");
	}

	public int getCount() {
		return values.size();
	}

	public Object getItem(int position) {
		return values.get(position);
	}

	public long getItemId(int position) {
		// The item id is simply the position.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = vi.inflate(R.layout.season_progress_cell, parent, false);
		// Splits the percentage done into quarters: progress 10 of count 20 gives 10 * 100 / 20 =
		// 50, then 50 / 25 = 2, which selects the 50% image.
		Integer progress_mod = (int) Math.ceil(values.get(position).getProgress() * 100 / values.get(position).getCount() / 25);
		// Default kept for any bucket outside 0 to 4; for example, progress 30 of count 20 gives
		// 150 / 25 = 6, which matches no case and keeps progress_0.
		Integer image_resource = R.drawable.progress_0;
		switch (progress_mod) {
		case 0:
			image_resource = R.drawable.progress_0;
			break;
		case 1:
			image_resource = R.drawable.progress_25;
			break;
		case 2:
			image_resource = R.drawable.progress_50;
			break;
		case 3:
			image_resource = R.drawable.progress_75;
			break;
		case 4:
			image_resource = R.drawable.progress_100;
			break;
		}

		ImageView season_image = (ImageView) rowView
				.findViewById(R.id.season_image);
		TextView season_text = (TextView) rowView
				.findViewById(R.id.season_text);
		season_text.setTypeface(tf, Typeface.BOLD);
		season_image.setImageResource(image_resource);
		// The label is the 1-based season number, not any value from the Word.
		season_text.setText("" + (position + 1));

		return rowView;
	}
}
