/*
 * Shows each string unchanged in tv_name of item_list_channel; RowAdapter does the inflating and
 * recycling.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welteren.gcd10000.R;

import java.util.List;

/**
 * Rows of the channel chooser popup: one channel name each.
 */
public class ChannelListAdapter extends RowAdapter<String> {
	public ChannelListAdapter(Context context, List<String> list) {
		super(context, list, R.layout.item_list_channel);
	}

	@Override
	protected void bind(View row, String item) {
		((TextView) row.findViewById(R.id.tv_name)).setText(item);
	}
}
