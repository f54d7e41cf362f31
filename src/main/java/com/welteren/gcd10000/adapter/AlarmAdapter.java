/*
 * Sets each row's tv_name to the alarm's name; inflating, recycling and counting come from
 * RowAdapter.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.AlarmVO;

import java.util.List;

/**
 * Rows of the alarm list: the text of each alarm.
 */
public class AlarmAdapter extends RowAdapter<AlarmVO> {
	public AlarmAdapter(Context context, List<AlarmVO> list) {
		super(context, list, R.layout.item_video_alarm_list);
	}

	@Override
	protected void bind(View row, AlarmVO item) {
		((TextView) row.findViewById(R.id.tv_name)).setText(item.getName());
	}
}
