/*
 * Binds a list of DeviceVO records to rows of item_device_demo_list. getView reuses rows through a
 * ViewHolder kept in each row's tag, picks one of three picture layouts from the sixth character
 * of the device id, shows the online status, and greys the pictures of offline devices. Each row
 * gets one MyOnClickListener bound to its device; onClick dispatches on the tapped view's id and,
 * after the AdapterUtil check, opens the IPC, NVR or 3D demo, directly on Wi-Fi or through
 * AdapterUtil.usedFrafficDemo otherwise. update swaps the whole list and redraws.
 */
package com.welteren.gcd10000.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.image.CircleImageView;
import com.welteren.gcd10000.widget.image.RoundImageView;
import com.lingdian.common.tools.util.Tools;

import java.util.List;

/**
* Description:设备适配器
 */
public class DeviceDemoAdapter extends BaseAdapter {

	/**
	 * Used to inflate rows, load strings, drawables and colors, and passed to AdapterUtil when a
	 * row is tapped.
	 */
	private Context context;
	/**
	 * Backing data read by position in getCount, getItem and getView, so it must not be null.
	 */
	private List<DeviceVO> list;

	public DeviceDemoAdapter(Context context, List<DeviceVO> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	/**
	 * The position itself is the id, so ids are not stable: after update the same id can refer to
	 * a different device.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps the given list reference instead of copying its entries; notifyDataSetChanged makes
	 * the list view call getCount and getView again against the new list.
	 */
	public void update(List<DeviceVO> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	@SuppressLint("DefaultLocale")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// With nothing to recycle, a row is inflated and its child views are looked up once into
		// the holder stored as the tag, so rebinding a recycled row skips findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_device_demo_list, parent, false);
			holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
			holder.tv_play_count=(TextView) convertView.findViewById(R.id.tv_play_count);
			holder.pb_device_online=(ProgressBar) convertView.findViewById(R.id.pb_device_online);
			holder.iv_device_delete=(ImageView) convertView.findViewById(R.id.iv_device_delete);
			holder.iv_device_modify=(ImageView) convertView.findViewById(R.id.iv_device_modify);
			holder.iv_device_set=(ImageView) convertView.findViewById(R.id.iv_device_set);
			holder.iv_offline_img=(ImageView) convertView.findViewById(R.id.iv_offline_img);
			holder.tv_offline_text=(TextView) convertView.findViewById(R.id.tv_offline_text);
			holder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);
			holder.iv_device_img = (RoundImageView) convertView.findViewById(R.id.iv_device_img);
			holder.iv_device_img_3d = (CircleImageView) convertView.findViewById(R.id.iv_device_img_3d);
			holder.iv_device_img0 = (RoundImageView) convertView.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (RoundImageView) convertView.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (RoundImageView) convertView.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (RoundImageView) convertView.findViewById(R.id.iv_device_img3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DeviceVO mDev = list.get(position);

		String did = mDev.getDid();

		int albumType = 0;
		// The character at index 5, upper-cased, picks the layout: for did "ABCDEn12"
		// substring(5,6) is "n", which becomes "N", so the four-picture NVR block shows and
		// albumType is 1. "Q" shows the single circular 3D picture (albumType 2), and any other
		// character shows the single rounded picture (albumType 0). An id shorter than six
		// characters makes substring throw StringIndexOutOfBoundsException.
		if (did.substring(5, 6).toUpperCase().equals("N")) {
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img.setVisibility(View.GONE);
			holder.iv_device_img_3d.setVisibility(View.GONE);
			albumType = 1;
		}else if (did.substring(5, 6).toUpperCase().equals("Q")) {
			holder.iv_device_img_3d.setVisibility(View.VISIBLE);
			holder.iv_device_img.setVisibility(View.GONE);
			holder.ll_more_camera.setVisibility(View.GONE);
			albumType=2;
		} else {
			holder.iv_device_img_3d.setVisibility(View.GONE);
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.VISIBLE);
		}

		// Status falls back to 0 when Tools.isEmpty reports the value empty; only 1 (online) and 2
		// (offline) are handled below.
		Integer user_online = null;
		if(!Tools.isEmpty(mDev.getIsOnline())){
			user_online = mDev.getIsOnline();
		} else {
			user_online = 0;
		}
		
		String onlineText = null;
		int icon = 0;
		int showText=0;
		
		// A recycled row may still carry the darkening filter of an offline device, so every
		// picture's filter is cleared before the status decides whether to apply it again.
		holder.iv_device_img.clearColorFilter();
		holder.iv_device_img_3d.clearColorFilter();
		holder.iv_device_img0.clearColorFilter();
		holder.iv_device_img1.clearColorFilter();
		holder.iv_device_img2.clearColorFilter();
		holder.iv_device_img3.clearColorFilter();
		
		
		
		if (1 == user_online) {// 在线
			icon = R.drawable.online_icon;
			showText=R.string.online;
		} else if (2 == user_online) {// 离线
			icon = R.drawable.no_online_icon;
			showText=R.string.offline;
			
		} 
		
		String hint_loading = context.getString(R.string.loading);
		// icon stays 0 for any status other than 1 or 2, which shows the progress bar and the
		// loading text instead of a status icon.
		if (icon > 0) {
			holder.pb_device_online.setVisibility(View.GONE);
			holder.iv_offline_img.setVisibility(View.VISIBLE);
			Drawable drawable = context.getResources().getDrawable(icon);
			holder.iv_offline_img.setImageDrawable(drawable);
			
			onlineText=context.getString(showText);
		} else {
			holder.pb_device_online.setVisibility(View.VISIBLE);
			holder.iv_offline_img.setVisibility(View.GONE);
			onlineText =hint_loading;
		}
		
		holder.iv_offline_img.setVisibility(icon > 0 ? View.VISIBLE : View.GONE);
		// The status line is the device string followed by the online, offline or loading text.
		holder.tv_offline_text.setText(context.getString(R.string.device)+ onlineText);
		
		holder.tv_device_name.setText(mDev.getName());
		
		// A null play count is shown as 0 through the play_count format string.
		int showCount=0;
		if (mDev.getPlayCount() !=null) {
			showCount=mDev.getPlayCount();
		}
		holder.tv_play_count.setText(context.getString(R.string.play_count,showCount));
		
		// A new listener per bind carries the device now shown, so taps on a recycled row act on
		// that device and not on the row's earlier one.
		MyOnClickListener mListener = new MyOnClickListener(mDev, position);
		
		// Pictures left from the device previously bound to this row are cleared before
		// updateImage is called with the device id and a picture index from "0" to "3".
		holder.iv_device_img.setImageBitmap(null);
		holder.iv_device_img_3d.setImageBitmap(null);
		holder.iv_device_img0.setImageBitmap(null);
		holder.iv_device_img1.setImageBitmap(null);
		holder.iv_device_img2.setImageBitmap(null);
		holder.iv_device_img3.setImageBitmap(null);
		
		// Only the pictures of the chosen layout are loaded. In the NVR layout the four tiles get
		// no listener of their own; taps are handled through ll_more_camera.
		if (albumType==1) {
			holder.iv_device_img0.updateImage(did,"0");
			holder.iv_device_img1.updateImage(did,"1");
			holder.iv_device_img2.updateImage(did,"2");
			holder.iv_device_img3.updateImage(did,"3");
		}else if(albumType==2){
			holder.iv_device_img_3d.updateImage(did,"0");
			holder.iv_device_img_3d.setOnClickListener(mListener);
		} else {
			holder.iv_device_img.updateImage(did,"0");
			holder.iv_device_img.setOnClickListener(mListener);
		}
		
		// Offline devices get the grayest color with DARKEN on every picture, visible or not; the
		// filters cleared above keep other rows uncolored.
		if (2 == user_online) {// 离线
			int color = context.getResources().getColor(R.color.grayest);
			holder.iv_device_img.setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img_3d.setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img0. setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img1. setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img2. setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img3. setColorFilter(color, PorterDuff.Mode.DARKEN);
		}
		
		// The name and the NVR block get the listener in every layout, so onClick has to handle
		// both ids.
		holder.tv_device_name.setOnClickListener(mListener);
		holder.ll_more_camera.setOnClickListener(mListener);
		return convertView;
	}

	@SuppressLint("NewApi")
	public class MyOnClickListener implements android.view.View.OnClickListener {

		/**
		 * Replaced by the constructor's argument.
		 */
		DeviceVO mDeviceVO = new DeviceVO();
		int position;

		public MyOnClickListener(DeviceVO deviceVO, int position) {
			mDeviceVO = deviceVO;
			this.position = position;
		}

		@Override
		@SuppressLint("DefaultLocale")
		public void onClick(View arg0) {
			// Taps that Utils.isFastDoubleClick reports as a repeat are ignored.
			if (Utils.isFastDoubleClick())
				return;
			switch (arg0.getId()) {
			case R.id.iv_device_img:
				// The demo opens only when AdapterUtil.isValidate returns false. Off Wi-Fi,
				// usedFrafficDemo gets 3 for IPC, 4 for NVR and 5 for 3D, matching the operateDemo
				// call used on Wi-Fi.
				if (!AdapterUtil.isValidate(context, mDeviceVO)) {// 判断下是否在线，否则进行对应的提示
					if (!Utils.isWifi(context)) {// 提示是否先使用流量查看
						AdapterUtil.usedFrafficDemo(context, 3,mDeviceVO);
					} else {
						AdapterUtil.operateDemoIPC(context, mDeviceVO);
					}
				}
				break;
			case R.id.tv_device_name:
				if (!AdapterUtil.isValidate(context, mDeviceVO)) {// 判断下是否在线，否则进行对应的提示
					String mDid = mDeviceVO.getDid();
					
					// A tap on the name repeats getView's layout choice from the same sixth id
					// character, so it opens the same kind of demo as a tap on that row's picture
					// or block.
					if (mDid.substring(5, 6).toUpperCase().equals("N")) {// nvr

						if (!Utils.isWifi(context)) {// 提示是否先使用流量查看
							AdapterUtil.usedFrafficDemo(context, 4,mDeviceVO);
						} else {
							AdapterUtil.operateDemoNVR(context, mDeviceVO);
						}
					}else if (mDid.substring(5, 6).toUpperCase().equals("Q")) {// 3D

						if (!Utils.isWifi(context)) {// 提示是否先使用流量查看
							AdapterUtil.usedFrafficDemo(context, 5,mDeviceVO);
						} else {
							AdapterUtil.operateDemo3D(context, mDeviceVO);
						}
					}else{// ipc
						if (!Utils.isWifi(context)) {// 提示是否先使用流量查看
							AdapterUtil.usedFrafficDemo(context, 3,mDeviceVO);
						} else {
							AdapterUtil.operateDemoIPC(context, mDeviceVO);
						}
					}
					
				}
				break;
			case R.id.ll_more_camera: // 点击进入nvr
				if (!AdapterUtil.isValidate(context, mDeviceVO)) {// 判断下是否在线，否则进行对应的提示
					if (!Utils.isWifi(context)) {// 提示是否先使用流量查看
						AdapterUtil.usedFrafficDemo(context, 4,mDeviceVO);
					} else {
						AdapterUtil.operateDemoNVR(context, mDeviceVO);
					}
				}
				break;
				
			case R.id.iv_device_img_3d: 
				if (!AdapterUtil.isValidate(context, mDeviceVO)) {// 判断下是否在线，否则进行对应的提示
					if (!Utils.isWifi(context)) {// 提示是否先使用流量查看
						AdapterUtil.usedFrafficDemo(context, 5,mDeviceVO);
					} else {
						AdapterUtil.operateDemo3D(context, mDeviceVO);
					}
				}
				break;
			}
		}
	}

	/**
	 * Child views of one row, looked up once when the row is inflated and reused on every rebind.
	 */
	class ViewHolder {
		TextView tv_device_name;//名字
		RoundImageView iv_device_img;//摄像头图片
		CircleImageView iv_device_img_3d;//摄像头图片
		RoundImageView iv_device_img0;//分割图片1
		RoundImageView iv_device_img1;//分割图片2
		RoundImageView iv_device_img2;//分割图片3
		RoundImageView iv_device_img3;//分割图片4
		LinearLayout ll_more_camera; // 多摄像头

		TextView tv_play_count;//播放量
		
		ImageView iv_offline_img;//离线图片
		TextView  tv_offline_text;//离线透明文字
		
		ImageView iv_device_delete;//删除
		ImageView iv_device_modify;//修改
		ImageView iv_device_set;//设置
		ProgressBar pb_device_online;//在线状态加载进度
	}
}
