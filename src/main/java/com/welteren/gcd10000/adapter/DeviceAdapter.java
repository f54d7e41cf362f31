/*
 * Fills each row of a device list from the shared list returned by FList.getInstance(), and turns
 * taps on a row into device actions run through AdapterUtil and the hosting HomeFragment. getView
 * picks one of three picture layouts from the device ID's channel type. It shows the online,
 * offline, locked or loading status, loads fresh preview images and wires listeners that capture
 * the row's DeviceVO and position. A click passes a double-click guard and a network check, then
 * dispatches on the clicked view's ID; a long click or the delete icon asks the fragment to delete
 * the device. Callers change the shared list and then call update.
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

import com.welteren.core.utils.HttpOperate;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceAddActivity;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.HomeFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.image.CircleImageView;
import com.welteren.gcd10000.widget.image.RoundImageView;
import com.lingdian.common.tools.util.Tools;

public class DeviceAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Shared device list fetched once in the constructor; getCount, getItem and getView all read
	 * it, so rows reflect whatever the list holds at the time of each call.
	 */
	private FList flist;
	/**
	 * Supplies the activity used to launch screens and dialogs, and receives the delete requests
	 * from both listeners.
	 */
	private HomeFragment homeFragment;

	public DeviceAdapter(Context context, HomeFragment homeFragment) {
		super();
		this.context = context;
		this.homeFragment = homeFragment;
		flist = FList.getInstance();
	}

	/**
	 * Caches a row's child views so a recycled row skips the findViewById calls; it is stored as
	 * the row view's tag.
	 */
	class ViewHolder {
		TextView tv_device_name;
		ProgressBar pb_device_online;
		ImageView iv_device_delete;
		ImageView iv_device_modify;
		ImageView iv_device_set;
		ImageView iv_offline_img;
		TextView tv_offline_text;
		LinearLayout ll_more_camera;
		LinearLayout ll_all_operate;
		RoundImageView iv_device_img;
		CircleImageView iv_device_img_3d;
		RoundImageView iv_device_img0;
		RoundImageView iv_device_img1;
		RoundImageView iv_device_img2;
		RoundImageView iv_device_img3;
	}

	@Override
	public int getCount() {
		return flist.size();
	}

	@Override
	public Object getItem(int position) {
		return flist.get(position);
	}

	/**
	 * Uses the position itself as the ID, so an item's ID changes when items before it are added
	 * or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Called after the shared list changes so the list view rebinds its rows from the current
	 * contents.
	 */
	public void update() {
		this.notifyDataSetChanged();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so a row is inflated and its
		// holder built; otherwise the holder comes back from the tag set here on an earlier call.
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_device_list, parent, false);
			holder.tv_device_name = (TextView) convertView
					.findViewById(R.id.tv_device_name);
			holder.pb_device_online = (ProgressBar) convertView
					.findViewById(R.id.pb_device_online);
			holder.iv_device_delete = (ImageView) convertView
					.findViewById(R.id.iv_device_delete);
			holder.iv_device_modify = (ImageView) convertView
					.findViewById(R.id.iv_device_modify);
			holder.iv_device_set = (ImageView) convertView
					.findViewById(R.id.iv_device_set);
			holder.iv_offline_img = (ImageView) convertView
					.findViewById(R.id.iv_offline_img);
			holder.tv_offline_text = (TextView) convertView
					.findViewById(R.id.tv_offline_text);
			holder.ll_more_camera = (LinearLayout) convertView
					.findViewById(R.id.ll_more_camera);
			holder.ll_all_operate = (LinearLayout) convertView
					.findViewById(R.id.ll_all_operate);
			holder.iv_device_img = (RoundImageView) convertView
					.findViewById(R.id.iv_device_img);
			holder.iv_device_img_3d = (CircleImageView) convertView
					.findViewById(R.id.iv_device_img_3d);
			holder.iv_device_img0 = (RoundImageView) convertView
					.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (RoundImageView) convertView
					.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (RoundImageView) convertView
					.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (RoundImageView) convertView
					.findViewById(R.id.iv_device_img3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final DeviceVO vo = flist.get(position);

		String did = vo.getDid();
		// "P" stays for any ID matching neither check below; only "N" and "Q" are tested again
		// further down, so "D" devices are folded into "N" and share the four-image layout.
		String channelType = "P";
		if (Utils.isChannelType(did, "N")
				|| Utils.isChannelType(did, "D")) {
			channelType = "N";
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img_3d.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.GONE);			
		} else if (Utils.isChannelType(did, "Q")) {
			channelType = "Q";
			holder.iv_device_img_3d.setVisibility(View.VISIBLE);
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.GONE);
		}else {
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.VISIBLE);
			holder.iv_device_img_3d.setVisibility(View.GONE);
		}

		// A missing online value counts as 0, which matches neither 1 nor 2 and so shows the
		// loading spinner.
		int isOnline = 0;
		if (Tools.isEmpty(vo.getIsOnline())) {
			isOnline = 0;
		} else {
			isOnline = vo.getIsOnline();
		}
		int res = 0;
		int c = 0;
		// A recycled row may still carry the gray filter from an offline device, so every image is
		// cleared before the status decides whether to darken it again.
		holder.iv_device_img.clearColorFilter();
		holder.iv_device_img_3d.clearColorFilter();
		holder.iv_device_img0.clearColorFilter();
		holder.iv_device_img1.clearColorFilter();
		holder.iv_device_img2.clearColorFilter();
		holder.iv_device_img3.clearColorFilter();
		// Example: isOnline 1 gives the online icon and text, 2 gives the offline icon and text,
		// and 0 or any other value leaves res at 0, so the branch below shows the progress bar.
		if (1 == isOnline) {
			res = R.drawable.online_icon;
			c = R.string.device_online;
		} else if (2 == isOnline) {
			res = R.drawable.no_online_icon;
			c = R.string.device_offline;
		}
		String str = context.getString(R.string.device_loading);
		/**
		 * 设备的状态显示
		 */
		if (res > 0) {
			holder.pb_device_online.setVisibility(View.GONE);
			holder.iv_offline_img.setVisibility(View.VISIBLE);
			Drawable drawable = context.getResources().getDrawable(res);
			holder.iv_offline_img.setImageDrawable(drawable);
			str = context.getString(c);
			// A validPwd of 1 replaces the status text and icon with the password-error text and
			// lock icon, but only when a status of 1 or 2 is known.
			Integer validPwd = vo.getValidPwd();
			if (!Tools.isEmpty(validPwd) && validPwd == 1) {
				str = context.getString(R.string.pwd_error);
				holder.iv_offline_img.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.locked));
			}
		} else {
			str = context.getString(R.string.device_loading);
			holder.pb_device_online.setVisibility(View.VISIBLE);
			holder.iv_offline_img.setVisibility(View.GONE);
		}
		// Checked last, so the too-many-clients text wins over any status or password text, while
		// the icon chosen above stays.
		if (!Tools.isEmpty(vo.isTooMany()) && vo.isTooMany()) {
			str = context.getString(R.string.too_many_client);
		}

		holder.tv_offline_text.setText(str);

		holder.tv_device_name.setText(vo.getName());

		// New listeners are built on every bind so each captures the DeviceVO and position of the
		// row as it is bound now, not as the recycled view was bound before.
		MyOnClickListener myOnClick = new MyOnClickListener(vo, position);

		DeleteOnLongClickListener del = new DeleteOnLongClickListener(vo,
				position, convertView);

		// Drops the previous bitmap and background of all six images before new ones load, so a
		// recycled row does not show another device's picture.
		setClearImage(holder.iv_device_img, holder.iv_device_img_3d,
				holder.iv_device_img0, holder.iv_device_img1,
				holder.iv_device_img2, holder.iv_device_img3);

		// Only the image layout made visible above gets fresh pictures; the four multi-camera
		// images get no listeners here, while ll_more_camera gets them below.
		if (channelType.equals("N")) {
			// mult_camera 带4个摄像头的模式
			holder.iv_device_img0.updateImage(did, "0");
			holder.iv_device_img1.updateImage(did, "1");
			holder.iv_device_img2.updateImage(did, "2");
			holder.iv_device_img3.updateImage(did, "3");
		} else if (channelType.equals("Q")) {
			holder.iv_device_img_3d.updateImage(did, "0");// 3D
			holder.iv_device_img_3d.setOnLongClickListener(del);
			holder.iv_device_img_3d.setOnClickListener(myOnClick);
		} else {
			holder.iv_device_img.updateImage(did, "0");// normal
			holder.iv_device_img.setOnLongClickListener(del);
			holder.iv_device_img.setOnClickListener(myOnClick);
		}
		// Offline devices get every image darkened with the gray color; online and loading devices
		// keep the cleared filters.
		if (2 == isOnline) {
			int grayest = context.getResources().getColor(R.color.grayest);
			holder.iv_device_img.setColorFilter(grayest, PorterDuff.Mode.DARKEN);
			holder.iv_device_img_3d.setColorFilter(grayest, PorterDuff.Mode.DARKEN);
			holder.iv_device_img0.setColorFilter(grayest, PorterDuff.Mode.DARKEN);
			holder.iv_device_img1.setColorFilter(grayest, PorterDuff.Mode.DARKEN);
			holder.iv_device_img2.setColorFilter(grayest, PorterDuff.Mode.DARKEN);
			holder.iv_device_img3.setColorFilter(grayest, PorterDuff.Mode.DARKEN);
		}
		// These listeners are set for every channel type, whichever layout is visible.
		holder.ll_more_camera.setOnClickListener(myOnClick);
		holder.ll_all_operate.setOnClickListener(myOnClick);
		holder.ll_more_camera.setOnLongClickListener(del);
		holder.iv_device_modify.setOnClickListener(myOnClick);
		holder.iv_device_set.setOnClickListener(myOnClick);
		holder.iv_device_delete.setOnClickListener(myOnClick);
		return convertView;
	}

	/**
	 * A long press on a device picture or the multi-camera area asks the fragment to delete that
	 * device.
	 */
	public class DeleteOnLongClickListener implements
			View.OnLongClickListener {

		DeviceVO mDeviceVO = new DeviceVO();
		int position;
		View view;

		public DeleteOnLongClickListener(DeviceVO deviceVO, int position,
				View view) {
			super();
			mDeviceVO = deviceVO;
			this.position = position;
			this.view = view;
		}

		@Override
		public boolean onLongClick(View v) {
			homeFragment.deleteDevice(mDeviceVO, position);
			// Returning true marks the long press as handled, so the view does not also fire its
			// click listener.
			return true;
		}

	}

	/**
	 * Handles every tap in a row by dispatching on the tapped view's ID, using the DeviceVO and
	 * position captured when the row was bound.
	 */
	@SuppressLint("NewApi")
	public class MyOnClickListener implements View.OnClickListener {
		DeviceVO mDeviceVO = new DeviceVO();
		int position;

		public MyOnClickListener(DeviceVO deviceVO, int position) {
			super();
			mDeviceVO = deviceVO;
			this.position = position;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onClick(View view) {

			// When Utils.isFastDoubleClick reports a repeated tap, the tap is ignored entirely.
			if (!Utils.isFastDoubleClick()) {
				int isType = HttpOperate.getAPNType(context);
				// A type of -1 from HttpOperate.getAPNType stops every action, including delete
				// and modify, and only shows a toast.
				if (isType == -1) {
					Toast.makeShort(context, R.string.server_data_exception);
				} else {
					int viewId = view.getId();
					// Opens the device only when AdapterUtil.isValidate returns false, the same
					// rule the other open branches apply by returning early.
					if (viewId == R.id.iv_device_img) {// 大图展示并播放视频
						if (!AdapterUtil.isValidate(context, mDeviceVO)) {
							// Off Wi-Fi with Constants.isDialog4G set, the traffic dialog opens
							// instead of the device; its middle argument is 0 for single-image
							// devices, 1 for multi-camera and 2 for 3D, matching operateIPC,
							// operateNVR and operate3D.
							if (!Utils.isWifi(context)
									&& Constants.isDialog4G) {// 不是wifi，并且是开启状态
								AdapterUtil.usedFraffic(
										homeFragment.getActivity(),
										0, mDeviceVO);
							} else {
								AdapterUtil.operateIPC(
										homeFragment.getActivity(), mDeviceVO);
							}
						}
					} else if (viewId == R.id.ll_all_operate) {// 列表展示并播放视频
						if (AdapterUtil.isValidate(context, mDeviceVO)) {
							return;
						}

						// 设备详情页面
						String did = mDeviceVO.getDid();
						// Repeats the channel-type choice made in getView, so tapping the whole
						// row opens the same kind of screen as tapping its picture.
						if (Utils.isChannelType(did, "N")
								|| Utils.isChannelType(did, "D")) {// nvr,
																	// dvr->mult_camera
							if (!Utils.isWifi(context) && Constants.isDialog4G) {
								AdapterUtil.usedFraffic(
										homeFragment.getActivity(),
										1, mDeviceVO);
							} else {
								AdapterUtil.operateNVR(
										homeFragment.getActivity(), mDeviceVO);
							}
						} else { // normal
							if (Utils.isChannelType(did, "Q")) {
								if (!Utils.isWifi(context)
										&& Constants.isDialog4G) {
									AdapterUtil.usedFraffic(
											homeFragment.getActivity(),
											2, mDeviceVO);
								} else {
									AdapterUtil.operate3D(
											homeFragment.getActivity(),
											mDeviceVO);
								}
							} else {
								if (!Utils.isWifi(context)
										&& Constants.isDialog4G) {
									AdapterUtil.usedFraffic(
											homeFragment.getActivity(),
											0, mDeviceVO);
								} else {
									AdapterUtil.operateIPC(
											homeFragment.getActivity(), mDeviceVO);
								}
							}
						}
					} else if (viewId == R.id.iv_device_modify) {
						Intent intent = new Intent(context,
								DeviceAddActivity.class);
						intent.putExtra("DID", mDeviceVO.getDid());
						intent.putExtra("isModify", true);
						// Request code 3 is used on the hosting activity, so the result arrives in
						// the activity's onActivityResult rather than the fragment's.
						homeFragment.getActivity().startActivityForResult(
								intent, 3);
					} else if (viewId == R.id.iv_device_set) {
						AdapterUtil.operateSet(homeFragment.getActivity(),
								mDeviceVO);
					} else if (viewId == R.id.ll_more_camera) {
						// 带4个摄像头的设备详情页面
						if (AdapterUtil.isValidate(context, mDeviceVO)) {
							return;
						}

						if (!Utils.isWifi(context) && Constants.isDialog4G) {
							// 使用4G网络提示对话框
							AdapterUtil.usedFraffic(homeFragment.getActivity(),
									1, mDeviceVO);
						} else {
							AdapterUtil.operateNVR(homeFragment.getActivity(),
									mDeviceVO);
						}
					} else if (viewId == R.id.iv_device_delete) {
						// 删除
						homeFragment.deleteDevice(mDeviceVO, position);
					} else if (viewId == R.id.iv_device_img_3d) {
						// 3D IPC
						if (AdapterUtil.isValidate(context, mDeviceVO)) {
							return;
						}
						if (!Utils.isWifi(context) && Constants.isDialog4G) {
							AdapterUtil.usedFraffic(homeFragment.getActivity(),
									2, mDeviceVO);
						} else {
							AdapterUtil.operate3D(homeFragment.getActivity(),
									mDeviceVO);
						}
					}

				}
			}
		}
	}

	/**
	 * Clears the image and background of each given view; System.gc is called once per view, so a
	 * call with six views requests six collections.
	 */
	private void setClearImage(ImageView... ima) {
		for (ImageView im : ima) {
			im.setImageBitmap(null);
			im.setBackgroundResource(0);
			System.gc();
		}
	}

}
