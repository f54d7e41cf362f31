package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.gcd10000.R;

import java.util.List;

/**
 * Rows of the Wi-Fi hotspots found by a scan: one SSID each.
 */
public class WifiHotspotAdapter extends BaseAdapter {
	private final Context context;
	private List<String> list;

	public WifiHotspotAdapter(Context context, List<String> list) {
		this.context = context;
		this.list = list;
	}

	public void update(List<String> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_wifi_hotspot_list, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_title)).setText(list.get(position));
		return convertView;
	}
}
