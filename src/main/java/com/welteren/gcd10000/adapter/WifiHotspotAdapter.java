package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welteren.gcd10000.R;

import java.util.List;

/**
 * Rows of the Wi-Fi hotspots found by a scan: one SSID each.
 */
public class WifiHotspotAdapter extends RowAdapter<String> {
	public WifiHotspotAdapter(Context context, List<String> list) {
		super(context, list, R.layout.item_wifi_hotspot_list);
	}

	@Override
	protected void bind(View row, String item) {
		((TextView) row.findViewById(R.id.tv_title)).setText(item);
	}
}
