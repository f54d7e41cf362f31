package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.DeviceVO;

import java.util.List;

/**
 * Rows of the devices found on the LAN: the device id and its address.
 */
public class LanScanAdapter extends RowAdapter<DeviceVO> {
	public LanScanAdapter(Context context, List<DeviceVO> list) {
		super(context, list, R.layout.item_device_lanscan_list);
	}

	@Override
	protected void bind(View row, DeviceVO item) {
		((TextView) row.findViewById(R.id.tv_title)).setText(item.getDid());
		((TextView) row.findViewById(R.id.tv_ip)).setText(item.getLocalIp());
	}
}
