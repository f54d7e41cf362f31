/*
 * Binds a list of device groups into rows that show the group name, one or up to four camera
 * thumbnails, and an online or offline badge, and turns taps on a row into play, edit or delete
 * actions. getView works out each group's online state from the shared FList device registry and
 * writes it back into the GroupVO. MyOnClickListener later reads that value through loadingWait to
 * decide whether playback may start. Deletion and editing are handed to HomeFragment and
 * GroupAddActivity, and playback to AdapterUtil, with a traffic-warning path when the phone is not
 * on Wi-Fi.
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

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.GroupAddActivity;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.fragment.HomeFragment;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.HeaderView;
import com.lingdian.common.tools.util.Tools;

import java.util.List;

public class GroupColumnAdapter extends BaseAdapter {

	/**
	 * Receives delete requests from both the long-click and the delete-icon click listeners.
	 */
	private HomeFragment homeFragment;
	
	private Context context;
	private List<GroupVO> list; 
	
	public GroupColumnAdapter(Context context,HomeFragment homeFragment,List<GroupVO> list) {
		this.context = context;
		this.homeFragment=homeFragment;
		this.list = list;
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
	
	/**
	 * Swaps in a new group list and redraws; the adapter keeps the reference rather than copying
	 * it.
	 */
	public void update(List<GroupVO> list){
		this.list = list;
		notifyDataSetChanged();
	}

	@SuppressLint("DefaultLocale") 
	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		ViewHolder holder;
		if (null == converView) {
			holder = new ViewHolder();
			converView = LayoutInflater.from(context).inflate(R.layout.item_group_column_list, parent, false);
			holder.tv_device_name = (TextView) converView.findViewById(R.id.tv_device_name);
			holder.pb_device_online = (ProgressBar) converView.findViewById(R.id.pb_device_online);
			holder.iv_device_delete = (ImageView) converView.findViewById(R.id.iv_device_delete);
			holder.iv_device_modify = (ImageView) converView.findViewById(R.id.iv_device_modify);
			holder.iv_offline_img = (ImageView) converView.findViewById(R.id.iv_offline_img);
			holder.tv_offline_text = (TextView) converView.findViewById(R.id.tv_offline_text);
			holder.ll_more_camera = (LinearLayout) converView.findViewById(R.id.ll_more_camera);
			holder.iv_device_img = (HeaderView) converView.findViewById(R.id.iv_device_img);
			holder.iv_device_img0 = (HeaderView) converView.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (HeaderView) converView.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (HeaderView) converView.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (HeaderView) converView.findViewById(R.id.iv_device_img3);
			converView.setTag(holder);
		} else {
			holder = (ViewHolder) converView.getTag();
		}
		
		GroupVO vo = list.get(position); // 这是分组
		List<GroupDeviceVO> devs = vo.getDevices(); // 组内设备
		
		int devSize=devs.size();
		boolean isMore=false;
		// Two or more devices switch to the four-slot thumbnail grid; one device, or an empty
		// group, uses the single large image.
		if(devSize>1){
			//一組有多个设备
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img.setVisibility(View.GONE);
			isMore=true;
		}else{
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.VISIBLE);
		}
		
		FList fList = FList.getInstance();
		holder.iv_device_img.clearColorFilter();
		String groupName = vo.getName(); 
		holder.tv_device_name.setText(groupName);

		// A recycled row may still carry the gray offline filter, so every thumbnail is cleared
		// before it is bound again.
		holder.iv_device_img.clearColorFilter();
		holder.iv_device_img0.clearColorFilter();
		holder.iv_device_img1.clearColorFilter();
		holder.iv_device_img2.clearColorFilter();
		holder.iv_device_img3.clearColorFilter();
		// Slots 0 and 1 are always filled in grid mode because it needs at least two devices;
		// slots 2 and 3 stay INVISIBLE rather than GONE so the grid keeps its shape, e.g. three
		// devices show slots 0–2 and leave slot 3 blank.
		holder.iv_device_img2.setVisibility(devSize > 2 ? View.VISIBLE : View.INVISIBLE);
		holder.iv_device_img3.setVisibility(devSize > 3 ? View.VISIBLE : View.INVISIBLE);
		
		// Becomes true when at least one device in the group reports isOnline == 1; the group
		// counts as online if any member is.
		boolean bl=false;
		if(isMore){
			//一組有多个设备
			for(int i=0;i<devSize;i++){
				GroupDeviceVO groupDeviceVO = devs.get(i);
				String did = groupDeviceVO.getDid();
				String channel = groupDeviceVO.getChannel();
				DeviceVO deviceVO = fList.getDeviceVOById(did);
				int isOnline;
				// A missing online value from the registry counts as 0, which never sets the group
				// online.
				if (Tools.isEmpty(deviceVO.getIsOnline())) {
					isOnline = 0;
				} else {
					isOnline = deviceVO.getIsOnline();
				}
				if (isOnline == 1) {
					bl = true;
				}
				// 只显示前四个设备
				switch (i) {
				case 0:
					holder.iv_device_img0.updateImage(did, channel);
					break;
				case 1:
					holder.iv_device_img1.updateImage(did, channel);
					break;
				case 2:
					holder.iv_device_img2.updateImage(did, channel);
					break;
				case 3:
					holder.iv_device_img3.updateImage(did, channel);
					break;
				default:
					break;
				}
			}
		}else if(devSize > 0){
			
			GroupDeviceVO groupDeviceVO = devs.get(0);
			String did = groupDeviceVO.getDid();
			String channel = groupDeviceVO.getChannel();

			DeviceVO deviceVO = fList.getDeviceVOById(did);
			int isOnline = Tools.isEmpty(deviceVO.getIsOnline()) ? 0 : deviceVO.getIsOnline();
			if (isOnline == 1) {
				bl = true;
			} else {
				// Offline single devices are dimmed with a gray DARKEN filter; grid thumbnails are
				// never dimmed.
				int argb = context.getResources().getColor(R.color.grayest);
				holder.iv_device_img.setColorFilter(argb, PorterDuff.Mode.DARKEN);
			}
			holder.iv_device_img.updateImage(did, channel);
		}
		

		// 判断是否在线
				Drawable drawable = context.getResources().getDrawable(R.drawable.no_online_icon);
				String offline = context.getString(R.string.offline);
				// The status written here is read by MyOnClickListener: 2 for offline, including
				// an empty group, and 1 when bl is set. For example, a group of three devices
				// where only the second is online ends up with isOnline 1 and the online icon.
				vo.setIsOnline(2);
				if (bl) {
					vo.setIsOnline(1);
					drawable = context.getResources().getDrawable(R.drawable.online_icon);
					offline = context.getString(R.string.online);
				}

		// The progress spinner is hidden because the status is already known once the row is
		// bound.
		holder.pb_device_online.setVisibility(View.GONE);
		holder.iv_offline_img.setVisibility(View.VISIBLE);
		holder.iv_offline_img.setImageDrawable(drawable);
		holder.tv_offline_text.setText(offline);
		
		// Fresh listeners are made on each bind so that a recycled row acts on the group and
		// position it now shows.
		MyOnClickListener clickListener = new MyOnClickListener(vo, position);
		DeleteOnLongClickListener deleteOnLongClickListener = new DeleteOnLongClickListener(vo, position, converView);

		holder.iv_device_img.setOnLongClickListener(deleteOnLongClickListener);
		holder.iv_device_img.setOnClickListener(clickListener);
		holder.tv_device_name.setOnClickListener(clickListener);
		holder.ll_more_camera.setOnClickListener(clickListener);
		holder.ll_more_camera.setOnLongClickListener(deleteOnLongClickListener);
		holder.iv_device_modify.setOnClickListener(clickListener);
		holder.iv_device_delete.setOnClickListener(clickListener);
		return converView;
	}

	class ViewHolder {
		TextView tv_device_name;
		TextView tv_offline_text;
		ProgressBar pb_device_online;
		ImageView iv_device_delete;
		ImageView iv_device_modify;
		ImageView iv_offline_img;
		HeaderView iv_device_img;
		HeaderView iv_device_img0;
		HeaderView iv_device_img1;
		HeaderView iv_device_img2;
		HeaderView iv_device_img3;
		LinearLayout ll_more_camera;

	}
	
	
/**
 * Long-pressing the single image or the thumbnail grid asks HomeFragment to delete the group;
 * returning true consumes the press so no click fires after it.
 */
public class DeleteOnLongClickListener implements View.OnLongClickListener{
		
		GroupVO  mGroupVO=new GroupVO();
		int position;
		View view=null;
		
		public DeleteOnLongClickListener(GroupVO groupVO,int position,View view){
			this.mGroupVO= groupVO;
			this.position=position;
			this.view=view;
		}
		
		@Override
		public boolean onLongClick(View v) {
			homeFragment.deleteGroup(mGroupVO,position);
			return true;
		}
		
	}
	
	
	@SuppressLint("NewApi")
	public class MyOnClickListener implements View.OnClickListener {

		GroupVO mGroupVO = new GroupVO();

		int position;

		public MyOnClickListener(GroupVO groupVO, int position) {
			this.mGroupVO = groupVO;
			this.position = position;
		}

		@SuppressLint("DefaultLocale") @Override
		public void onClick(View v) {
			// Rapid repeat taps are dropped before any checks, so a double tap cannot open
			// playback twice.
			if (Utils.isFastDoubleClick()) {
				return;
			} else {
				int isOnline = mGroupVO.getIsOnline();
				int id = v.getId();
			// The single-image tap plays the one device: off Wi-Fi it goes through
			// AdapterUtil.usedFraffic with mode 0, otherwise straight to operateSingle.
			if (id == R.id.iv_device_img) {
				boolean bl = loadingWait(isOnline);
				if (!bl) {
					if (!Utils.isWifi(context)) {
						AdapterUtil.usedFraffic(context, 0, mGroupVO);
					} else {
						AdapterUtil.operateSingle(context, mGroupVO);
					}
				}
			} else if (id == R.id.tv_device_name) {
				boolean bl = loadingWait(isOnline);
				if (!bl) {
					// Tapping the name follows the single-device path only when the group has
					// exactly one device; any other count uses the multi-device path, mode 1 or
					// operateMore.
					if (!Tools.isEmpty(mGroupVO.getDevices()) && mGroupVO.getDevices().size() == 1) {
						if (!Utils.isWifi(context)) {
							AdapterUtil.usedFraffic(context, 0, mGroupVO);
						} else {
							AdapterUtil.operateSingle(context, mGroupVO);
						}
					} else if (!Utils.isWifi(context)) {
						AdapterUtil.usedFraffic(context, 1, mGroupVO);
					} else {
						AdapterUtil.operateMore(context, mGroupVO);
					}
				}
			} else if (id == R.id.iv_device_modify) {
				// Editing passes the whole GroupVO as the "group" extra and skips the online
				// check, as deleting does.
				Intent intent = new Intent(context, GroupAddActivity.class);
				intent.putExtra("group", mGroupVO);
				context.startActivity(intent);
			} else if (id == R.id.ll_more_camera) {
				boolean bl = loadingWait(isOnline);
				if (!bl) {
				if (!Utils.isWifi(context)) {
					AdapterUtil.usedFraffic(context, 1, mGroupVO);
				} else {
					AdapterUtil.operateMore(context, mGroupVO);
				}
				}
			} else if (id == R.id.iv_device_delete) {
				homeFragment.deleteGroup(mGroupVO,position);
			}
			}
		}
	}

	// 返回 true 表示设备不可用（加载中或离线）
	private boolean loadingWait(int isOnline) {
		boolean bl = true;
		if (0 == isOnline) {
			Toast.makeShort(context, context.getString(R.string.loading_wait));
		} else if (2 == isOnline) {
			Toast.makeShort(context, context.getString(R.string.device_offline));
		} else if (1 == isOnline) {
			bl = false;
		}
		return bl;
	}
	
}
