/*
 * Shows a list of demo devices as ListView rows, one row per DeviceVO. Inflated rows are reused
 * through a ViewHolder stored as the row view's tag. getView reads the sixth character of the
 * device id to choose between a four-slot multi-camera strip and a single thumbnail. It turns the
 * online code into an icon and text, or shows a spinner, and loads thumbnails into HeaderView
 * slots. Each row gets its own MyOnClickListener holding that row's DeviceVO. On a click it calls
 * AdapterUtil.isValidate, then either opens the demo on Wi-Fi or calls usedFrafficDemo with 3 for
 * single-channel and 4 for multi-channel. update swaps the backing list and redraws.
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

public class DeviceDemoColumnAdapter extends BaseAdapter 
{
	private Context context;
	/**
	 * getCount and getItem read this reference directly, so it must not be null; update replaces
	 * it without copying.
	 */
	private List<DeviceVO> list;
	
	public DeviceDemoColumnAdapter(Context context,List<DeviceVO> list) 
	{
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() 
	{
		return list.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is the row position, so ids are not stable after update replaces the list.
		return position;
	}
	
	public void update(List<DeviceVO> list)
	{
		this.list = list;
		// This makes the ListView ask again for getCount and getView for the new list.
		notifyDataSetChanged();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// The ListView passes null only when it has no row to recycle; otherwise the holder saved
		// with setTag is reused. Because rows are recycled, every visibility, filter, bitmap and
		// listener below must be set again on each bind.
		if (convertView == null)
		{
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_device_demo_column_list, parent, false);
			holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
			holder.tv_play_count = (TextView) convertView.findViewById(R.id.tv_play_count);
			holder.pb_device_online = (ProgressBar) convertView.findViewById(R.id.pb_device_online);

			holder.iv_device_delete = (ImageView) convertView.findViewById(R.id.iv_device_delete);
			holder.iv_device_modify = (ImageView) convertView.findViewById(R.id.iv_device_modify);
			holder.iv_device_set = (ImageView) convertView.findViewById(R.id.iv_device_set);
			holder.iv_offline_img = (ImageView) convertView.findViewById(R.id.iv_offline_img);
			holder.tv_offline_text = (TextView) convertView.findViewById(R.id.tv_offline_text);
			holder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);
			holder.iv_device_img = (HeaderView) convertView.findViewById(R.id.iv_device_img);
			holder.iv_device_img0 = (HeaderView) convertView.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (HeaderView) convertView.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (HeaderView) convertView.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (HeaderView) convertView.findViewById(R.id.iv_device_img3);

			convertView.setTag(holder);
		} else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		DeviceVO vo = list.get(position);

		String did = vo.getDid();
		boolean isNvr = false;
		// The sixth character (index 5) of the did marks a multi-camera device when it is "N",
		// compared case-insensitively; e.g. "ABCDEn12" gives "N". The did must be non-null and at
		// least six characters long, or substring throws.
		if (did.substring(5, 6).toUpperCase().equals("N"))
		{
			isNvr = true;
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img.setVisibility(View.GONE);
		} else {
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.VISIBLE);
		}
		int isOnline =0;
		// When Tools.isEmpty reports the online value empty, it is treated as 0, the not-yet-known
		// state.
		if(Tools.isEmpty(vo.getIsOnline())){
			isOnline = 0;
		}else{
			isOnline = vo.getIsOnline();
		}
		int onlineImg = 0;
		int offlineTextRes=0;
		// A recycled row may still carry the grey filter of an offline device it showed before, so
		// every slot is cleared before the state is applied again.
		holder.iv_device_img.clearColorFilter();
		holder.iv_device_img0.clearColorFilter();
		holder.iv_device_img1.clearColorFilter();
		holder.iv_device_img2.clearColorFilter();
		holder.iv_device_img3.clearColorFilter();
		
		// Code 1 means online and 2 means offline; any other value leaves onlineImg at 0, which
		// selects the spinner branch below.
		if (1 == isOnline)
		{
			onlineImg = R.drawable.online_icon;
			offlineTextRes =R.string.online;
		} else if (2 == isOnline) 
		{
			onlineImg = R.drawable.no_online_icon;
			offlineTextRes = R.string.offline;
		}
		
		// Resource ids are positive, so a non-zero onlineImg doubles as the flag for a known
		// status.
		if (onlineImg > 0)
		{
			holder.pb_device_online.setVisibility(View.GONE);
			holder.iv_offline_img.setVisibility(View.VISIBLE);
			Drawable d = context.getResources().getDrawable(onlineImg);
			holder.iv_offline_img.setImageDrawable(d);
			holder.tv_offline_text.setText(context.getResources().getString(offlineTextRes));
		} else 
		{
			holder.pb_device_online.setVisibility(View.VISIBLE);
			holder.tv_offline_text.setText(context.getResources().getString(R.string.loading));
			holder.iv_offline_img.setVisibility(View.GONE);
		}

		holder.tv_device_name.setText(vo.getName());
		int playCount=0;
		// A null play count is shown as 0; play_count is a format string that takes the count as
		// its argument.
		if(vo.getPlayCount()!=null){
			playCount=vo.getPlayCount();
		}
		holder.tv_play_count.setText(context.getString(R.string.play_count,playCount));
		
		// A new listener is made on every bind, so clicks always act on the DeviceVO now in this
		// row and not on one left by recycling.
		MyOnClickListener myOnClickListener = new MyOnClickListener(vo,position);
		// Clearing the bitmaps stops a recycled row from briefly showing the previous device's
		// thumbnails before updateImage loads the new ones.
		holder.iv_device_img.setImageBitmap(null);
		holder.iv_device_img0.setImageBitmap(null);
		holder.iv_device_img1.setImageBitmap(null);
		holder.iv_device_img2.setImageBitmap(null);
		holder.iv_device_img3.setImageBitmap(null);
		
		// Multi-camera rows fill channels "0" to "3" in the four slots, and ll_more_camera handles
		// their clicks. Single-channel rows use only the main image on channel "0", and only they
		// get a click listener on it.
		if (isNvr) 
		{
			holder.iv_device_img0.updateImage(did, "0");
			holder.iv_device_img1.updateImage(did, "1");
			holder.iv_device_img2.updateImage(did, "2");
			holder.iv_device_img3.updateImage(did, "3");
		} else 
		{
			holder.iv_device_img.updateImage(did, "0");
			holder.iv_device_img.setOnClickListener(myOnClickListener);
		}

		// Offline rows darken all five image slots, hidden ones included, with the grayest colour,
		// so the filter is correct whichever layout is visible.
		if (2 == isOnline)
		{
			int resid = context.getResources().getColor(R.color.grayest);
			holder.iv_device_img.setColorFilter(resid, PorterDuff.Mode.DARKEN);
			holder.iv_device_img0.setColorFilter(resid, PorterDuff.Mode.DARKEN);
			holder.iv_device_img1.setColorFilter(resid, PorterDuff.Mode.DARKEN);
			holder.iv_device_img2.setColorFilter(resid, PorterDuff.Mode.DARKEN);
			holder.iv_device_img3.setColorFilter(resid, PorterDuff.Mode.DARKEN);
		}
		holder.tv_device_name.setOnClickListener(myOnClickListener);
		holder.ll_more_camera.setOnClickListener(myOnClickListener);

		return convertView;
	}

	@SuppressLint("NewApi")
	public class MyOnClickListener implements View.OnClickListener 
	{
		/**
		 * The empty DeviceVO made here is always replaced by the constructor argument.
		 */
		DeviceVO mDeviceVO = new DeviceVO();
		int position;

		public MyOnClickListener(DeviceVO deviceVO,int position)
		{
			this.mDeviceVO = deviceVO;
			this.position=position;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onClick(View v) 
		{
			// Utils.isFastDoubleClick decides whether this tap is ignored as a repeat; only taps
			// it lets through are handled.
			if (!Utils.isFastDoubleClick()) 
			{
				int id = v.getId();
				// The handler is chosen by the clicked view's id, so one listener instance serves
				// the image, the name and the multi-camera container.
				if (id == R.id.iv_device_img) 
				{
					// 普通/状态监测演示点击事件
					if(AdapterUtil.isValidate(context, mDeviceVO)){
						// A true result from AdapterUtil.isValidate ends the click here, before
						// any network check.
						return;
					}
					// wifi状态
					if (Utils.isWifi(context)) 
					{
						AdapterUtil.operateDemoIPC(context, mDeviceVO);
					} else 
					{
						// 非wifi 状态, 流量计费
						AdapterUtil.usedFrafficDemo(context, 3, mDeviceVO);
					}
				} else if (id == R.id.tv_device_name) 
				{
					
					// 普通/状态监测演示点击事件
					if(AdapterUtil.isValidate(context, mDeviceVO)){
						return;
					}
					String did = mDeviceVO.getDid();
					// A name click works out the device type again with the same sixth-character
					// test as getView, because the name label is shown for both layouts.
					if (did.substring(5, 6).toUpperCase().equals("N")) 
					{
						// nvr
						if (Utils.isWifi(context)) 
						{
							AdapterUtil.operateDemoNVR(context, mDeviceVO);
						} else 
						{
							// usedFrafficDemo gets 4 for a multi-camera device and 3 for a
							// single-camera one, matching the other two branches.
							AdapterUtil.usedFrafficDemo(context, 4, mDeviceVO);
						}
					} else 
					{
						// wifi状态
						if (Utils.isWifi(context)) 
						{
							AdapterUtil.operateDemoIPC(context, mDeviceVO);
						} else 
						{
							// 非wifi 状态, 流量计费
							AdapterUtil.usedFrafficDemo(context, 3, mDeviceVO);
						}
					}
				} else if (id == R.id.ll_more_camera) 
				{
					// 普通/状态监测演示点击事件
					if(AdapterUtil.isValidate(context, mDeviceVO)){
						return;
					}
					if (Utils.isWifi(context))
					{
						AdapterUtil.operateDemoNVR(context, mDeviceVO);
					} else
					{
						AdapterUtil.usedFrafficDemo(context, 4, mDeviceVO);
					}
				}
			}
		}
	} 
	
	/**
	 * Holds the child views found once when a row is inflated, so later binds skip findViewById.
	 */
	class ViewHolder
	{
		TextView tv_device_name,tv_offline_text,tv_play_count;
		ImageView iv_device_delete,iv_device_modify, iv_device_set,iv_offline_img;
		HeaderView iv_device_img,iv_device_img0, iv_device_img1, iv_device_img2, iv_device_img3;
		ProgressBar pb_device_online;
		LinearLayout ll_more_camera;
	}

}
