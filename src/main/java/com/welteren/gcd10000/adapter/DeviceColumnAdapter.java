/*
 * Renders each device from FList.getInstance() as a cell of the two-column item_device_column_list
 * and sends taps in that cell to device actions. getView treats a device whose id has N as its
 * sixth character as an NVR with four channel thumbnails and every other device as a single
 * camera. It then shows the online state, a password-error mark or a loading text, and greys out
 * offline thumbnails. Listeners made on each bind capture the device and its position. A tap on
 * the name, image or NVR block starts viewing, the edit icon opens DeviceAddActivity and the
 * settings icon calls AdapterUtil.operateSet. The delete icon or a long press calls
 * HomeFragment.deleteDevice. Callers must call update() after changing the list.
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
import com.welteren.gcd10000.widget.HeaderView;
import com.lingdian.common.tools.util.Tools;

/**
 * 摄像机列表适配器-二列
 *
 */
public class DeviceColumnAdapter extends BaseAdapter {

	private Context context;
	private HomeFragment homeFragment;
	/**
	 * Held by reference, not copied, so every adapter call reads the list's current contents;
	 * update() must follow any change to it.
	 */
	private FList flist;

	public DeviceColumnAdapter(Context context, HomeFragment homeFragment) {
		this.context = context;
		this.homeFragment = homeFragment;
		this.flist = FList.getInstance();
	}

	@Override
	public int getCount() {
		return this.flist.size();
	}

	@Override
	public Object getItem(int position) {
		return flist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when devices are added or removed.
		return position;
	}

	public void update() {
		this.notifyDataSetChanged();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// Cells are recycled, so view lookups happen once per new cell and are kept in the tag;
		// everything after this block must reset each view for the device now shown.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.item_device_column_list, parent, false);

			holder.tv_device_name = (TextView) view.findViewById(R.id.tv_device_name);
			holder.pb_device_online = (ProgressBar) view.findViewById(R.id.pb_device_online);
			holder.iv_device_delete = (ImageView) view.findViewById(R.id.iv_device_delete);
			holder.iv_device_modify = (ImageView) view.findViewById(R.id.iv_device_modify);
			holder.iv_device_set = (ImageView) view.findViewById(R.id.iv_device_set);
			holder.iv_offline_img = (ImageView) view.findViewById(R.id.iv_offline_img);
			holder.tv_offline_text = (TextView) view.findViewById(R.id.tv_offline_text);
			holder.ll_more_camera = (LinearLayout) view.findViewById(R.id.ll_more_camera);
			holder.iv_device_img = (HeaderView) view.findViewById(R.id.iv_device_img);
			holder.iv_device_img0 = (HeaderView) view.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (HeaderView) view.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (HeaderView) view.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (HeaderView) view.findViewById(R.id.iv_device_img3);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		DeviceVO vo = flist.get(position);

		String did = vo.getDid();
		int isNVR = 0;
		// Index 5 of the id decides the type, so did needs at least six characters. Only N is
		// special here; Q and every other letter get the single image.
		if (did.substring(5, 6).toUpperCase().equals("N")) {
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img.setVisibility(View.GONE);
			isNVR = 1;
		} else {
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.VISIBLE);
		}

		// A status that Tools.isEmpty treats as empty falls back to 0, which leads to the loading
		// branch below.
		int isOnline = 0;
		if (Tools.isEmpty(vo.getIsOnline())) {
			isOnline = 0;
		} else {
			isOnline = vo.getIsOnline();
		}
		int online = 0;
		int onlinetext = 0;
		// Clears grey filters left by a recycled offline cell; they come back further down only
		// for status 2.
		holder.iv_device_img.clearColorFilter();
		holder.iv_device_img0.clearColorFilter();
		holder.iv_device_img1.clearColorFilter();
		holder.iv_device_img2.clearColorFilter();
		holder.iv_device_img3.clearColorFilter();
		// Status 1 gives the online icon and text, and status 2 the offline icon and text. For
		// example, status 0 leaves online at 0 and goes to the loading branch.
		if (1 == isOnline) {
			online = R.drawable.online_icon;
			onlinetext = R.string.online;
		} else if (2 == isOnline) {
			online = R.drawable.no_online_icon;
			onlinetext = R.string.offline;
		}
		if (online > 0) {
			holder.pb_device_online.setVisibility(View.GONE);
			holder.iv_offline_img.setVisibility(View.VISIBLE);
			Drawable drawable = context.getResources().getDrawable(online);
			holder.iv_offline_img.setImageDrawable(drawable);
			holder.tv_offline_text.setText(context.getResources().getString(onlinetext));
			// 所要连接设备密码错误
			Integer validPwd = vo.getValidPwd();
			// A validPwd of 1 replaces the status text and icon with the password-error text and
			// locked icon; an empty flag is skipped before the comparison.
			if (!Tools.isEmpty(validPwd) && validPwd == 1) {
				holder.tv_offline_text.setText(context.getResources().getString(R.string.pwd_error));
				holder.iv_offline_img.setImageDrawable(context.getResources().getDrawable(R.drawable.locked));
			}
		} else {
			// For an unknown status the spinner and a loading text replace the status icon.
			holder.pb_device_online.setVisibility(View.VISIBLE);
			holder.tv_offline_text.setText(context.getResources().getString(R.string.loading));
			holder.iv_offline_img.setVisibility(View.GONE);
		}
		holder.tv_device_name.setText(vo.getName());

		// 为事件绑定监听
		MyOnClickListener myOnClickListener = new MyOnClickListener(vo, position);
		// Fresh listeners per bind tie clicks to this cell's current device and position, not to
		// the one the recycled view showed before.
		DeleteOnLongClickListener deleteOnLongClick = new DeleteOnLongClickListener(vo, position, view);

		// Images are emptied first so a recycled cell starts blank. The NVR branch then fills only
		// the four channel images, and the single-camera branch fills only the main image.
		holder.iv_device_img.setImageBitmap(null);
		holder.iv_device_img0.setImageBitmap(null);
		holder.iv_device_img1.setImageBitmap(null);
		holder.iv_device_img2.setImageBitmap(null);
		holder.iv_device_img3.setImageBitmap(null);
		if (isNVR > 0) {// NVR
			holder.iv_device_img0.updateImage(did, "0");
			holder.iv_device_img1.updateImage(did, "1");
			holder.iv_device_img2.updateImage(did, "2");
			holder.iv_device_img3.updateImage(did, "3");
		} else {
			holder.iv_device_img.updateImage(did, "0");
			holder.iv_device_img.setOnLongClickListener(deleteOnLongClick);
			holder.iv_device_img.setOnClickListener(myOnClickListener);
		}
		// DARKEN with the grey colour keeps the darker of each pixel and the grey, so offline
		// thumbnails look dimmed.
		if (2 == isOnline) {
			int color = context.getResources().getColor(R.color.grayest);
			holder.iv_device_img.setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img0.setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img1.setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img2.setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img3.setColorFilter(color, PorterDuff.Mode.DARKEN);
		}
		holder.tv_device_name.setOnClickListener(myOnClickListener);
		holder.ll_more_camera.setOnClickListener(myOnClickListener);
		holder.ll_more_camera.setOnLongClickListener(deleteOnLongClick);
		holder.iv_device_modify.setOnClickListener(myOnClickListener);
		holder.iv_device_set.setOnClickListener(myOnClickListener);
		holder.iv_device_delete.setOnClickListener(myOnClickListener);
		return view;
	}

	class ViewHolder {
		TextView tv_device_name;
		ProgressBar pb_device_online;
		TextView tv_offline_text;
		ImageView iv_device_delete;
		ImageView iv_device_modify;
		ImageView iv_device_set;
		ImageView iv_offline_img;
		LinearLayout ll_more_camera;
		HeaderView iv_device_img;
		HeaderView iv_device_img0;
		HeaderView iv_device_img1;
		HeaderView iv_device_img2;
		HeaderView iv_device_img3;
	}

	/**
	 * A long press on the single image or the NVR block passes the captured device and position to
	 * HomeFragment.deleteDevice. Returning true consumes the press, so no click follows.
	 */
	public class DeleteOnLongClickListener implements View.OnLongClickListener {
		DeviceVO mDeviceVO = new DeviceVO();
		int position;
		View view;

		public DeleteOnLongClickListener(DeviceVO deviceVO, int position, View view) {
			this.mDeviceVO = deviceVO;
			this.position = position;
			this.view = view;
		}

		@Override
		public boolean onLongClick(View v) {
			homeFragment.deleteDevice(mDeviceVO, position);
			return true;
		}
	}

	@SuppressLint("NewApi")
	public class MyOnClickListener implements View.OnClickListener {
		DeviceVO mDeviceVO = new DeviceVO();
		int position;

		public MyOnClickListener(DeviceVO deviceVO, int position) {
			this.mDeviceVO = deviceVO;
			this.position = position;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onClick(View view) {
			// 防止重复点击
			if (Utils.isFastDoubleClick()) {
				return;
			}
			// When getAPNType returns -1, only a short toast is shown and no branch below runs.
			if (HttpOperate.getAPNType(context) == -1) {
				Toast.makeShort(context, R.string.server_data_exception);
			} else {
				int id = view.getId();
				if (id == R.id.iv_device_img) {// ipc
					if (!AdapterUtil.isValidate(context, mDeviceVO)) {
						// The mobile-data path through usedFraffic (0 for a camera) is taken only
						// when Constants.isDialog4G is set. With the flag off, operateIPC runs
						// even without Wi-Fi.
						if (!Utils.isWifi(context) && Constants.isDialog4G) {// 流量
							AdapterUtil.usedFraffic(homeFragment.getActivity(), 0, mDeviceVO);
						} else {
							AdapterUtil.operateIPC(homeFragment.getActivity(), mDeviceVO);
						}
					}
				} else if (id == R.id.tv_device_name) {
					if (!AdapterUtil.isValidate(context, mDeviceVO)) {
						// The name works for both kinds of device, so it repeats getView's type
						// test on the id and then picks the NVR path (usedFraffic with 1) or the
						// camera path (usedFraffic with 0).
						if (mDeviceVO.getDid().substring(5, 6).toUpperCase().equals("N")) {// NVR
							if (!Utils.isWifi(context) && Constants.isDialog4G) {// 流量
								AdapterUtil.usedFraffic(homeFragment.getActivity(), 1, mDeviceVO);
							} else {
								AdapterUtil.operateNVR(homeFragment.getActivity(), mDeviceVO);
							}
						} else {
							if (!Utils.isWifi(context) && Constants.isDialog4G) {// 流量
								AdapterUtil.usedFraffic(homeFragment.getActivity(), 0, mDeviceVO);
							} else {
								AdapterUtil.operateIPC(homeFragment.getActivity(), mDeviceVO);
							}
						}
					}
				} else if (id == R.id.iv_device_modify) {// 编辑
					// 修改
					Intent intent = new Intent(context, DeviceAddActivity.class);
					intent.putExtra("DID", mDeviceVO.getDid());
					intent.putExtra("isModify", true);
					context.startActivity(intent);
				} else if (id == R.id.iv_device_set) {// 设置
					AdapterUtil.operateSet(homeFragment.getActivity(), mDeviceVO);

				} else if (id == R.id.ll_more_camera) {// NVR
					// Same gating as the single image, with 1 passed to usedFraffic and operateNVR
					// on the direct path.
					if (!AdapterUtil.isValidate(context, mDeviceVO)) {
						if (!Utils.isWifi(context) && Constants.isDialog4G) {// 流量
							AdapterUtil.usedFraffic(homeFragment.getActivity(), 1, mDeviceVO);
						} else {
							AdapterUtil.operateNVR(homeFragment.getActivity(), mDeviceVO);
						}
					}
				} else if (id == R.id.iv_device_delete) {// 删除
					// Same deletion as the long press, using the position captured when the cell
					// was bound.
					homeFragment.deleteDevice(mDeviceVO, position);
				}
			}
		}
	}

}
