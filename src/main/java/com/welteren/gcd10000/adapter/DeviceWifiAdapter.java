/*
 * Shows a list of Wi-Fi access points, one row per APListVO with its SSID and a signal icon picked
 * from five strength bands. The adapter keeps the caller's list reference, and update() swaps in a
 * new list and redraws.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.entity.APListVO;
import com.lingdian.common.tools.util.Tools;

import java.util.List;

public class DeviceWifiAdapter extends BaseAdapter {

	private Context context;
	
	/**
	 * Held by reference and dereferenced in getCount, so it must not be null.
	 */
	private List<APListVO> list;
	
	public DeviceWifiAdapter(Context context,List<APListVO> list) {
		this.list = list;
		this.context = context;
	}
	
	public void update(List<APListVO> list) {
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
		
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = LayoutInflater.from(context).inflate(R.layout.item_device_wifi_list, parent, false);
			
			holder.tv_ssid = (TextView) convertView.findViewById(R.id.tv_ssid);
			holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		APListVO apListVO = list.get(position);
		
		holder.tv_ssid.setText(apListVO.getSsid());
		
		// The signal must be a numeric string, or parseInt throws NumberFormatException. Bands run
		// 1–20, 21–40, 41–60, 61–80 and 81–100 for icons 1 to 5, so "55" gives ic_strength3. An
		// empty value, 0, a negative value or anything above 100 keeps the default ic_strength1.
		String signal = apListVO.getSignal();
		//默认信号1格
		Drawable d=context.getResources().getDrawable(R.drawable.ic_strength1);
		
		if(!Tools.isEmpty(signal)){
			int sign=Integer.parseInt(signal);
			if(sign>0&&sign<=20){
				d=context.getResources().getDrawable(R.drawable.ic_strength1);
			}else if(sign>20&&sign<=40){
				d=context.getResources().getDrawable(R.drawable.ic_strength2);
			}else if(sign>40&&sign<=60){
				d=context.getResources().getDrawable(R.drawable.ic_strength3);
			}else if(sign>60&&sign<=80){
				d=context.getResources().getDrawable(R.drawable.ic_strength4);
			}else if(sign>80&&sign<=100){
				d=context.getResources().getDrawable(R.drawable.ic_strength5);
			}
		}
		holder.iv_image.setImageDrawable(d);
		
		return convertView;
	}
	
	class ViewHolder {
		TextView tv_ssid;
		ImageView iv_image;
	}
	
}
