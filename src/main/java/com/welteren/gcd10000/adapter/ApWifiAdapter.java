package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.WiFiVO;

import java.util.List;

/**
 * Rows of the devices found as access points (AP mode): the SSID of each.
 */
public class ApWifiAdapter extends RowAdapter<WiFiVO> {
	public ApWifiAdapter(Context context, List<WiFiVO> list) {
		super(context, list, R.layout.item_device_apwifi_list);
	}

	@Override
	protected void bind(View row, WiFiVO item) {
		((TextView) row.findViewById(R.id.tv_title)).setText(item.getSsid());
	}
}
