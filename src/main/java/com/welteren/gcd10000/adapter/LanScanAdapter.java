package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.DeviceVO;

import java.util.List;

/**
 * Rows of the devices found on the LAN: the device id and its address.
 */
public class LanScanAdapter extends BaseAdapter {
	private final Context context;
	private List<DeviceVO> list;

	public LanScanAdapter(Context context, List<DeviceVO> list) {
		this.context = context;
		this.list = list;
	}

	public void update(List<DeviceVO> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_device_lanscan_list, parent, false);
		}
		DeviceVO vo = list.get(position);
		((TextView) convertView.findViewById(R.id.tv_title)).setText(vo.getDid());
		((TextView) convertView.findViewById(R.id.tv_ip)).setText(vo.getLocalIp());
		return convertView;
	}
}
