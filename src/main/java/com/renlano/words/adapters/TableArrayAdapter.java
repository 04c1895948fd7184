/*
 * Renders a list of strings as themed text rows and can highlight one position in green. Text
 * colour and shadow come from the shared Theming values. The text size is scaled by the font_size
 * preference in GeneralActivity.preferences, which is read again for each row drawn.
 */
package com.renlano.words.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renlano.words.R;
import com.renlano.words.Theming;
import com.renlano.words.activities.GeneralActivity;

import java.util.ArrayList;

public class TableArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<String> values;
	/**
	 * Position to highlight, or null for none.
	 */
	private final Integer selected;

	public TableArrayAdapter(Context context, ArrayList<String> values, Integer selected) {
		super(context, R.layout.row, values);
		this.context = context;
		this.values = values;
		this.selected = selected;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = vi.inflate(R.layout.row, parent, false);
		// The null check comes first because comparing a null Integer with the int position would
		// unbox it and throw.
		if (this.selected != null) {
			if (this.selected == position) {
				rowView.setBackgroundColor(Color.argb(200, 0, 255, 0));
			}
		}

		TextView textView = (TextView) rowView.findViewById(R.id.row_text);
		textView.setTextColor(Theming.text_color);
		textView.setShadowLayer(Theming.SL_RADIUS, Theming.SL_DX, Theming.SL_DY, Theming.text_shadow);
		textView.setText(this.values.get(position));
		// font_size is stored as a string multiplier that defaults to 1; a value of 1.5 turns a
		// 20px layout text size into 30px.
		float fontSize = Float.parseFloat(GeneralActivity.preferences.getString("font_size", "1"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * fontSize);
		return rowView;
	}
}
