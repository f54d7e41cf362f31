/*
 * Binds the device list held in the FList singleton into rows for the local home fragment. getView
 * chooses a layout from the device's channel type: a multi-camera strip for "N" or "D", a round 3D
 * image for "Q", and a single thumbnail for anything else. It then builds a status line that can
 * be overridden by a password error or a too-many-clients flag, and shows an AP icon. Row buttons
 * and images share one MyOnClickListener that dispatches by view id. Actions run through
 * homeFragment's activity, and on a non-Wi-Fi network usedFraffic is called only when
 * Constants.isDialog4G is set. A long press on a thumbnail or on the multi-camera strip asks the
 * fragment to delete the device.
 */
package com.welteren.gcd10000.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import com.welteren.gcd10000.activity.DeviceAddActivity;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.local.HomeLocalFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.image.CircleImageView;
import com.welteren.gcd10000.widget.image.RoundImageView;
import com.lingdian.common.tools.util.Tools;

public class DeviceLocalAdapter extends BaseAdapter {

	private Context context;
	private HomeLocalFragment homeFragment;
	/**
	 * The adapter keeps no copy of its data: it reads the shared FList each time, so changes made
	 * to FList elsewhere appear only after update() or another data-set notification.
	 */
	private FList flist;

	public DeviceLocalAdapter(Context context,HomeLocalFragment homeFragment)
	{
		this.context = context;
		this.homeFragment = homeFragment;
		this.flist = FList.getInstance();
	}

	@Override
	public int getCount() 
	{
		return flist.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return flist.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	public void update()
	{
		notifyDataSetChanged();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_device_list, parent, false);
			holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
			holder.pb_device_online = (ProgressBar) convertView.findViewById(R.id.pb_device_online);

			holder.iv_device_delete = (ImageView) convertView.findViewById(R.id.iv_device_delete);
			holder.iv_device_modify = (ImageView) convertView.findViewById(R.id.iv_device_modify);
			holder.iv_device_set = (ImageView) convertView.findViewById(R.id.iv_device_set);

			holder.iv_offline_img = (ImageView) convertView.findViewById(R.id.iv_offline_img);
			holder.tv_offline_text = (TextView) convertView.findViewById(R.id.tv_offline_text);

			holder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);
			holder.ll_all_operate = (LinearLayout) convertView.findViewById(R.id.ll_all_operate);
			holder.iv_device_img = (RoundImageView) convertView.findViewById(R.id.iv_device_img);
			holder.iv_device_img_3d = (CircleImageView) convertView.findViewById(R.id.iv_device_img_3d);
			holder.iv_device_img0 = (RoundImageView) convertView.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (RoundImageView) convertView.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (RoundImageView) convertView.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (RoundImageView) convertView.findViewById(R.id.iv_device_img3);
			holder.iv_device_ap = (ImageView) convertView.findViewById(R.id.iv_device_ap);

			convertView.setTag(holder);
		} else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		DeviceVO vo = flist.get(position);

		String did = vo.getDid();
		String channelType="P";
		// Utils.isChannelType decides the layout. The default "P" never matches the "N" or "Q"
		// checks further down, so any other type gets the single-channel branch.
		if(Utils.isChannelType(did, "N") || Utils.isChannelType(did, "D"))
		{
			// 普通多通道设备
			channelType = "N";
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img.setVisibility(View.GONE);
			holder.iv_device_img_3d.setVisibility(View.GONE);
		}else if(Utils.isChannelType(did, "Q"))
		{
			// 3D设备
			channelType = "Q";
			holder.iv_device_img_3d.setVisibility(View.VISIBLE);
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.GONE);
		}else
		{
			// 普通 单通道
			holder.iv_device_img_3d.setVisibility(View.GONE);
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.VISIBLE);
		}
		int isOnline = 0;
		// When Tools.isEmpty reports the online value empty, it is treated as 0, which shows the
		// loading spinner.
		if (Tools.isEmpty(vo.getIsOnline()))
		{
			isOnline = 0;
		} else 
		{
			isOnline = vo.getIsOnline();
		}
		int onlineImg = 0;
		int offlineTextRes = 0;
		// Recycled rows may hold the grey filter left by an offline device, so all six image slots
		// are cleared before the filter is applied again below.
		holder.iv_device_img.clearColorFilter();
		holder.iv_device_img_3d.clearColorFilter();
		holder.iv_device_img0.clearColorFilter();
		holder.iv_device_img1.clearColorFilter();
		holder.iv_device_img2.clearColorFilter();
		holder.iv_device_img3.clearColorFilter();

		if (1 == isOnline) 
		{
			onlineImg = R.drawable.online_icon;
			offlineTextRes = R.string.device_online;
		} else if (2 == isOnline) 
		{
			onlineImg = R.drawable.no_online_icon;
			offlineTextRes = R.string.device_offline;
		}
		
		// The status text is built in steps, and the later steps override the earlier ones. First
		// comes loading, online or offline. A validPwd of 1 then replaces it with pwd_error and a
		// lock icon. Finally a true tooMany flag replaces it with too_many_client. For example, an
		// online device with validPwd 1 and tooMany true shows the too-many text next to the lock
		// icon.
		String device_loading=context.getString(R.string.device_loading);
		if (onlineImg > 0)
		{
			holder.pb_device_online.setVisibility(View.GONE);
			holder.iv_offline_img.setVisibility(View.VISIBLE);
			Drawable d = context.getResources().getDrawable(onlineImg);
			holder.iv_offline_img.setImageDrawable(d);
			device_loading= context.getString(offlineTextRes);
			Integer validPwd = vo.getValidPwd();
			// validPwd is checked with Tools.isEmpty before the == 1 comparison, so a null Integer
			// is never unboxed there.
			if(!Tools.isEmpty(validPwd)&&validPwd==1){
				//密码错误
				device_loading= context.getString(R.string.pwd_error);
				holder.iv_offline_img.setImageDrawable(context.getResources().getDrawable(R.drawable.locked));
			}
		} else 
		{
			device_loading= context.getString(R.string.device_loading);
			holder.pb_device_online.setVisibility(View.VISIBLE);
			holder.iv_offline_img.setVisibility(View.GONE);
		}
		// isTooMany is checked with Tools.isEmpty before its value is used as the condition.
		if(!Tools.isEmpty(vo.isTooMany())&&vo.isTooMany()){
			device_loading= context.getString(R.string.too_many_client);
		}
		holder.tv_offline_text.setText(device_loading);
		if (onlineImg == 0) holder.iv_offline_img.setVisibility(View.GONE);
		holder.tv_device_name.setText(vo.getName());
		
		boolean ap=vo.isAP();
		// The AP icon appears only when the device is online (code 1) and vo.isAP() is true; in
		// every other case it is hidden, so recycled rows are reset.
		if(1==isOnline&&ap){
			holder.iv_device_ap.setVisibility(View.VISIBLE);
			
		}else{
			holder.iv_device_ap.setVisibility(View.GONE);
			
		}
		
		
		MyOnClickListener myOnClickListener = new MyOnClickListener(vo,position);
		
		// The long-click listener is made per bind, like the click listener, so a long press
		// deletes the device now in this row at its current position.
		DeleteOnLongClickListener deleteOnLongClick = new DeleteOnLongClickListener(vo,position,convertView);
		
		// Clears bitmaps and backgrounds on every slot so a recycled row never shows the previous
		// device's images while new ones load.
		setClearImage(holder.iv_device_img, holder.iv_device_img_3d, holder.iv_device_img0, holder.iv_device_img1, holder.iv_device_img2,
				holder.iv_device_img3);
		
		// Multi-camera slots get no listeners of their own; clicks and long presses on that layout
		// are handled by ll_more_camera. The 3D and single images get both listeners because they
		// are the only touch target in their layouts.
		if (channelType.equals("N"))
		{
			holder.iv_device_img0.updateImage(did, "0");
			holder.iv_device_img1.updateImage(did, "1");
			holder.iv_device_img2.updateImage(did, "2");
			holder.iv_device_img3.updateImage(did, "3");
		} else if(channelType.equals("Q"))
		{
			holder.iv_device_img_3d.updateImage(did, "0");
			holder.iv_device_img_3d.setOnLongClickListener(deleteOnLongClick);
			holder.iv_device_img_3d.setOnClickListener(myOnClickListener);
		}else 
		{
			holder.iv_device_img.updateImage(did, "0");
			holder.iv_device_img.setOnLongClickListener(deleteOnLongClick);
			holder.iv_device_img.setOnClickListener(myOnClickListener);
		}

		// For offline devices the grayest DARKEN filter is put on all six image slots, whichever
		// one is visible.
		if (2 == isOnline)
		{
			int resid = context.getResources().getColor(R.color.grayest);
			holder.iv_device_img.setColorFilter(resid, PorterDuff.Mode.DARKEN);
			holder.iv_device_img_3d.setColorFilter(resid, PorterDuff.Mode.DARKEN);
			holder.iv_device_img0.setColorFilter(resid, PorterDuff.Mode.DARKEN);
			holder.iv_device_img1.setColorFilter(resid, PorterDuff.Mode.DARKEN);
			holder.iv_device_img2.setColorFilter(resid, PorterDuff.Mode.DARKEN);
			holder.iv_device_img3.setColorFilter(resid, PorterDuff.Mode.DARKEN);
		}

		// 设置监听
		
		holder.ll_more_camera.setOnClickListener(myOnClickListener);
		// These are rebound on every bind, so each button acts on the DeviceVO and position now
		// shown in the row.
		holder.ll_all_operate.setOnClickListener(myOnClickListener);
		holder.ll_more_camera.setOnLongClickListener(deleteOnLongClick);
		holder.iv_device_modify.setOnClickListener(myOnClickListener);
		holder.iv_device_set.setOnClickListener(myOnClickListener);
		holder.iv_device_delete.setOnClickListener(myOnClickListener);
		holder.iv_device_ap.setOnClickListener(myOnClickListener);
		
		return convertView;
	}
	
	@SuppressLint("NewApi")
	public class MyOnClickListener implements View.OnClickListener 
	{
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
				if (id == R.id.iv_device_img) 
				{
					// 是否验证
					if(AdapterUtil.isValidate(context, mDeviceVO)){
						return;
					}
					// wifi状态
					if (Utils.isWifi(context) || !Constants.isDialog4G) 
					{
						AdapterUtil.operateIPC(homeFragment.getActivity(), mDeviceVO);
					} else 
					{
						// 非wifi 状态, 流量计费
						AdapterUtil.usedFraffic(homeFragment.getActivity(), 0, mDeviceVO);
					}
				} else if (id == R.id.ll_all_operate) 
				{
					// 是否验证
					if(AdapterUtil.isValidate(context, mDeviceVO)){
						return;
					}
					String did = mDeviceVO.getDid();
					// The whole-row area chooses its action from the channel type, with the same
					// checks getView uses for the layout.
					if (Utils.isChannelType(did, "N")||Utils.isChannelType(did, "D")) 
					{
						// nvr
						if (Utils.isWifi(context) || !Constants.isDialog4G) 
						{
							AdapterUtil.operateNVR(homeFragment.getActivity(), mDeviceVO);
						} else 
						{
							AdapterUtil.usedFraffic(homeFragment.getActivity(), 1, mDeviceVO);
						}
					} else if (Utils.isChannelType(did, "Q")) 
					{
						// 3d
						if (Utils.isWifi(context) || !Constants.isDialog4G) 
						{
							AdapterUtil.operate3D(homeFragment.getActivity(), mDeviceVO);
						} else 
						{
							AdapterUtil.usedFraffic(homeFragment.getActivity(), 2, mDeviceVO);
						}
					} else 
					{
						// wifi状态
						if (Utils.isWifi(context) || !Constants.isDialog4G) 
						{
							AdapterUtil.operateIPC(homeFragment.getActivity(), mDeviceVO);
						} else 
						{
							// 非wifi 状态, 流量计费
							AdapterUtil.usedFraffic(homeFragment.getActivity(), 0, mDeviceVO);
						}
					}
				} else if (id == R.id.iv_device_modify) 
				{
					// Opens DeviceAddActivity in modify mode for this did. It is started from the
					// fragment's activity with request code 3, so the result goes to that
					// activity.
					Intent deviceAdd = new Intent(context, DeviceAddActivity.class);
					deviceAdd.putExtra("DID", mDeviceVO.getDid());
					deviceAdd.putExtra("isModify", true);
					homeFragment.getActivity().startActivityForResult(deviceAdd, 3);
				} else if (id == R.id.iv_device_set) 
				{
					AdapterUtil.operateSet(homeFragment.getActivity(), mDeviceVO);
				} else if (id == R.id.ll_more_camera) 
				{
					// 是否验证
					if(AdapterUtil.isValidate(context, mDeviceVO)){
						return;
					}
					if (Utils.isWifi(context) || !Constants.isDialog4G) 
					{
						AdapterUtil.operateNVR(homeFragment.getActivity(), mDeviceVO);
					} else 
					{
						AdapterUtil.usedFraffic(homeFragment.getActivity(), 1, mDeviceVO);
					}
				} else if (id == R.id.iv_device_delete) 
				{
					// Deleting is left to the fragment, which gets both the DeviceVO and the row
					// position captured at bind time.
					homeFragment.deleteDevice(mDeviceVO,position);
				}else if (id == R.id.iv_device_ap) 
				{
					AdapterUtil.operateAP(homeFragment.getActivity(), mDeviceVO);
				}else if (id == R.id.iv_device_img_3d) 
				{
					// A tap on the 3D image goes straight to the network check and opens the 3D
					// view, or calls usedFraffic with type 2.
					if (Utils.isWifi(context) || !Constants.isDialog4G) 
					{
						AdapterUtil.operate3D(homeFragment.getActivity(), mDeviceVO);
					} else 
					{
						AdapterUtil.usedFraffic(homeFragment.getActivity(), 2, mDeviceVO);
					}
				}
			}
		}
	}

	public class DeleteOnLongClickListener implements View.OnLongClickListener 
	{
		DeviceVO mDeviceVO = new DeviceVO();
		int position;
		View view;
		public DeleteOnLongClickListener(DeviceVO deviceVO,int position,View view)
		{
			this.mDeviceVO = deviceVO;
			this.position=position;
			this.view = view;
		}

		@Override
		public boolean onLongClick(View v) 
		{
			// 删除设备
			homeFragment.deleteDevice(mDeviceVO,position);
			// Returning true consumes the long press, so the same touch does not also fire the
			// view's click listener.
			return true;
		}
	} 

	class ViewHolder 
	{
		TextView tv_device_name, tv_offline_text;
		RoundImageView iv_device_img, iv_device_img0, iv_device_img1, iv_device_img2, iv_device_img3;
		CircleImageView iv_device_img_3d;
		ProgressBar pb_device_online;

		LinearLayout ll_more_camera, ll_all_operate;
		ImageView iv_device_delete, iv_device_modify, iv_device_set, iv_offline_img,iv_device_ap;
	}

	/**
	 * Each view loses its bitmap and its background, because setBackgroundResource(0) removes it.
	 * System.gc is called once per view, so six times for each bind.
	 */
	private void setClearImage(ImageView... args) 
	{
		for (ImageView arg : args) 
		{
			arg.setImageBitmap(null);
			arg.setBackgroundResource(0);
			System.gc();
		}
	}
}
