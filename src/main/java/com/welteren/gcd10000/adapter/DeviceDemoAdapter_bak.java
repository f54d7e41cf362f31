/*
 * Binds DeviceVO records to rows of item_device_demo_list, reusing rows through a ViewHolder kept
 * in each row's tag. getView chooses between a single HeaderView picture and a four-picture NVR
 * block from the sixth character of the device id. It shows the online status as text, icon or
 * progress bar, and darkens the pictures of offline devices. Each row's MyOnClickListener holds
 * its device and handles taps on the single picture and on the NVR block, opening the IPC or NVR
 * demo through AdapterUtil. update replaces the list and redraws.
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
import com.welteren.gcd10000.widget.HeaderView;
import com.lingdian.common.tools.util.Tools;

import java.util.List;

/**
* Description:设备适配器
 */
public class DeviceDemoAdapter_bak extends BaseAdapter {

	private Context context;
	/**
	 * Backing data read by position in getCount, getItem and getView; it must not be null.
	 */
	private List<DeviceVO> list;

	public DeviceDemoAdapter_bak(Context context, List<DeviceVO> list) {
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

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever update supplies a different list.
		return position;
	}

	/**
	 * Stores the given reference without copying and tells the list view to rebind every visible
	 * row.
	 */
	public void update(List<DeviceVO> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	@SuppressLint("DefaultLocale")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Child views are looked up only when a row is first inflated; recycled rows take them
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_device_demo_list, parent, false);
			holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
			holder.tv_play_count=(TextView) convertView.findViewById(R.id.tv_play_count);
			
			holder.pb_device_online=(ProgressBar) convertView.findViewById(R.id.pb_device_online);
			holder.tv_device_online=(TextView) convertView.findViewById(R.id.tv_device_online);
			holder.ll_offline_content=(LinearLayout) convertView.findViewById(R.id.ll_offline_content);
			holder.iv_offline_img=(ImageView) convertView.findViewById(R.id.iv_offline_img);
			holder.tv_offline_text=(TextView) convertView.findViewById(R.id.tv_offline_text);
			
			holder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);
			holder.iv_device_img = (HeaderView) convertView.findViewById(R.id.iv_device_img);
			holder.iv_device_img0 = (HeaderView) convertView.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (HeaderView) convertView.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (HeaderView) convertView.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (HeaderView) convertView.findViewById(R.id.iv_device_img3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DeviceVO mDev = list.get(position);

		String did = mDev.getDid();

		int albumType = 0;
		// Index 5, upper-cased, decides the layout: for did "ABCDEn12" the character "n" becomes
		// "N", so the NVR block shows and albumType is 1; any other character shows the single
		// picture. An id shorter than six characters makes substring throw.
		if (did.substring(5, 6).toUpperCase().equals("N")) {
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img.setVisibility(View.GONE);
			albumType = 1;
		} else {
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.VISIBLE);
		}

		int user_online;
		// Status falls back to 0 when Tools.isEmpty reports the value empty; only 1 (online) and 2
		// (offline) change the display.
		if(Tools.isEmpty(mDev.getIsOnline())){
			user_online = 0;
		} else {
			user_online = mDev.getIsOnline();
		}
		
		String hint_device_online=null;
		int icon = 0;
		int showText=0;
		
		// Filters are cleared on every bind because a recycled row may still be darkened from an
		// offline device.
		holder.iv_device_img.clearColorFilter();
		holder.iv_device_img0.clearColorFilter();
		holder.iv_device_img1.clearColorFilter();
		holder.iv_device_img2.clearColorFilter();
		holder.iv_device_img3.clearColorFilter();
		
		// The offline block is hidden first and shown again only for status 2, so a recycled row
		// never keeps it by mistake.
		holder.ll_offline_content.setVisibility(View.GONE);
		
		if (1 == user_online) {// 在线
			icon = R.drawable.online_icon;
			showText=R.string.online;
		} else if (2 == user_online) {// 离线
			icon = R.drawable.no_online_icon;
			showText=R.string.offline;
			holder.ll_offline_content.setVisibility(View.VISIBLE);
		} 
		
		// For statuses 1 and 2 the same text fills both the status label and the offline label;
		// any other status shows only the progress bar.
		if (icon > 0) {
			holder.pb_device_online.setVisibility(View.GONE);
			holder.tv_device_online.setVisibility(View.VISIBLE);
			Drawable drawable = context.getResources().getDrawable(icon);
			holder.iv_offline_img.setImageDrawable(drawable);
			hint_device_online=context.getResources().getString(showText);
			holder.tv_device_online.setText(hint_device_online);
			holder.tv_offline_text.setText(hint_device_online);
		} else {
			holder.pb_device_online.setVisibility(View.VISIBLE);
			holder.tv_device_online.setVisibility(View.GONE);
			
		}
		holder.tv_device_name.setText(mDev.getName());
		
		// A null play count is shown as 0.
		int showCount=0;
		if (mDev.getPlayCount() !=null) {
			showCount=mDev.getPlayCount();
		}
		holder.tv_play_count.setText(context.getString(R.string.play_count,showCount));
		
		// The listener is built per bind so that taps act on the device this row now shows.
		MyOnClickListener mListener = new MyOnClickListener(mDev);
		
		// Only the pictures of the visible layout are loaded; index strings "0" to "3" select the
		// NVR tiles.
		if (albumType == 1) {
			holder.iv_device_img0.updateImage(did,"0");
			holder.iv_device_img1.updateImage(did,"1");
			holder.iv_device_img2.updateImage(did,"2");
			holder.iv_device_img3.updateImage(did,"3");
		} else {
			holder.iv_device_img.updateImage(did,"0");
			holder.iv_device_img.setOnClickListener(mListener);
		}
		
		// Offline rows darken all five pictures with the grayest color, visible or not.
		if (2 == user_online) {// 离线
			int color = context.getResources().getColor(R.color.grayest);
			holder.iv_device_img.setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img0. setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img1. setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img2. setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img3. setColorFilter(color, PorterDuff.Mode.DARKEN);
		}
		
		// The name label gets no listener here, so only the picture and the NVR block respond to
		// taps.
		holder.ll_more_camera.setOnClickListener(mListener);
		return convertView;
	}

	@SuppressLint("NewApi")
	public class MyOnClickListener implements android.view.View.OnClickListener {

		DeviceVO mDeviceVO = new DeviceVO();

		public MyOnClickListener(DeviceVO deviceVO) {
			mDeviceVO = deviceVO;
		}

		@Override
		public void onClick(View arg0) {
			// Repeated taps reported by Utils.isFastDoubleClick are dropped.
			if (Utils.isFastDoubleClick())
				return;
			switch (arg0.getId()) {
			case R.id.iv_device_img:

				// The demo opens only when AdapterUtil.isValidate returns false. Off Wi-Fi,
				// usedFrafficDemo receives 3 for the single picture and 4 for the NVR block,
				// matching operateDemoIPC and operateDemoNVR on Wi-Fi.
				if (!AdapterUtil.isValidate(context, mDeviceVO)) {// 判断下是否在线，否则进行对应的提示
					if (!Utils.isWifi(context)) {// 提示是否先使用流量查看
						AdapterUtil.usedFrafficDemo(context, 3,mDeviceVO);
					} else {
						AdapterUtil.operateDemoIPC(context, mDeviceVO);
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
			}
		}
	}

	/**
	 * Child views of one row, found once at inflation and reused on each rebind.
	 */
	class ViewHolder {
		TextView tv_device_name;//名字
		HeaderView iv_device_img;//摄像头图片
		HeaderView iv_device_img0;//分割图片1
		HeaderView iv_device_img1;//分割图片2
		HeaderView iv_device_img2;//分割图片3
		HeaderView iv_device_img3;//分割图片4
		LinearLayout ll_more_camera; // 多摄像头

		TextView tv_play_count;//播放量
		TextView  tv_device_online;//在线状态文字
		/**
		 *  离线图标和文字
		 */
		LinearLayout ll_offline_content;//离线内容
		ImageView iv_offline_img;//离线图片
		TextView  tv_offline_text;//离线透明文字
		
		ProgressBar pb_device_online;//在线状态加载进度
	}
}
