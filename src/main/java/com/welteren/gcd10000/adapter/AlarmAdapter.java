package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.AlarmVO;

import java.util.List;

/**
 * Rows of the alarm list: the text of each alarm.
 */
public class AlarmAdapter extends BaseAdapter {
	private final Context context;
	private List<AlarmVO> list;

	public AlarmAdapter(Context context, List<AlarmVO> list) {
		this.context = context;
		this.list = list;
	}

	public void update(List<AlarmVO> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_video_alarm_list, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(list.get(position).getName());
		return convertView;
	}
}
