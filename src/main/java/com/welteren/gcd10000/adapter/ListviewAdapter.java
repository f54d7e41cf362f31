/*
 * Puts each string into itemText of the spinner_item layout; counting and row recycling come from
 * RowAdapter.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welteren.gcd10000.R;

import java.util.ArrayList;

/**
 * Spinner rows: one text each.
 */
public class ListviewAdapter extends RowAdapter<String> {
	public ListviewAdapter(Context context, ArrayList<String> list) {
		super(context, list, R.layout.spinner_item);
	}

	@Override
	protected void bind(View row, String item) {
		((TextView) row.findViewById(R.id.itemText)).setText(item);
	}
}
