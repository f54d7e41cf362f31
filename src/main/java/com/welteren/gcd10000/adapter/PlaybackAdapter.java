/*
 * Binds playback entries to rows that show the device name and ID and a thumbnail layout chosen by
 * the entry's type. Type 1 shows channels 0–3 of one device, type 2 shows up to four member
 * devices of a group, type 3 uses a separate 3D image view, and every other type shows a single
 * image for channel 0. update swaps the list and triggers a redraw.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.widget.HeaderView;

import java.util.List;

public class PlaybackAdapter extends BaseAdapter {

	private List<DevListVO> list;

	private Context context;

	public PlaybackAdapter(Context context, List<DevListVO> list) {
		this.list = list;
		this.context = context;
	}
	
	/**
	 * Keeps the given list reference and redraws every row.
	 */
	public void update(List<DevListVO> list){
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
	public View getView(int position, View converView, ViewGroup parent) {
		ViewHolder holder;
		if (null == converView) {
			holder = new ViewHolder();
			converView = LayoutInflater.from(context).inflate(R.layout.item_playback_list, parent, false);
			holder.iv_image = (HeaderView) converView.findViewById(R.id.iv_image);
			holder.ll_more_camera = (LinearLayout) converView.findViewById(R.id.ll_more_camera);
			holder.iv_device_img0 = (HeaderView) converView.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (HeaderView) converView.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (HeaderView) converView.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (HeaderView) converView.findViewById(R.id.iv_device_img3);
			holder.iv_device_img_3d = (HeaderView) converView.findViewById(R.id.iv_device_img_3d);
			holder.tv_name = (TextView) converView.findViewById(R.id.tv_name);
			holder.tv_id = (TextView) converView.findViewById(R.id.tv_id);

			converView.setTag(holder);
		} else {
			holder = (ViewHolder) converView.getTag();
		}

		DevListVO vo = list.get(position);
		String did = vo.getDid();
		String dname = vo.getName();
		Integer type = vo.getType();
		// Both labels come from formatted string resources, with the ID or name as the format
		// argument.
		String device_id = context.getResources().getString(R.string.device_id_info, did);
		String device_name = context.getResources().getString(R.string.device_name_info, dname);
		
		// The ID line is reset to visible on every bind because type 2 hides it and the row may be
		// recycled.
		holder.tv_id.setVisibility(View.VISIBLE);
		switch (type) {
		// One device with four channels: each grid slot shows the same did with channel "0" to
		// "3". All four slots are forced visible because a type 2 row may have left some
		// INVISIBLE.
		case 1:
			holder.iv_image.setVisibility(View.GONE);
			holder.iv_device_img_3d.setVisibility(View.GONE);
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img0.setVisibility(View.VISIBLE);
			holder.iv_device_img1.setVisibility(View.VISIBLE);
			holder.iv_device_img2.setVisibility(View.VISIBLE);
			holder.iv_device_img3.setVisibility(View.VISIBLE);
			holder.iv_device_img0.updateImage(did, "0");
			holder.iv_device_img1.updateImage(did, "1");
			holder.iv_device_img2.updateImage(did, "2");
			holder.iv_device_img3.updateImage(did, "3");
			break;
		// A group entry takes its did and channel from each member, not from the entry's own did,
		// and shows no ID line.
		case 2:
			holder.tv_id.setVisibility(View.GONE);
			holder.iv_image.setVisibility(View.GONE);
			holder.iv_device_img_3d.setVisibility(View.GONE);
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			// Thumbnails without a member are hidden, so a null or empty member list hides all four.
			int count = vo.getList() == null ? 0 : vo.getList().size();
			holder.iv_device_img0.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
			holder.iv_device_img1.setVisibility(count > 1 ? View.VISIBLE : View.INVISIBLE);
			holder.iv_device_img2.setVisibility(count > 2 ? View.VISIBLE : View.INVISIBLE);
			holder.iv_device_img3.setVisibility(count > 3 ? View.VISIBLE : View.INVISIBLE);
			if (null != vo.getList() && vo.getList().size() > 0) {
				List<DevListVO> devs = vo.getList();
				// Members past the fourth are looped over but never drawn, since only indexes 0–3
				// have a slot.
				for (int i = 0; i < devs.size(); i++) {
					DevListVO listVO = devs.get(i);
					String devDid = listVO.getDid();
					String channel = listVO.getChannel();
					if (i == 0) {
						holder.iv_device_img0.updateImage(devDid, channel);
					} else if (i == 1) {
						holder.iv_device_img1.updateImage(devDid, channel);
					} else if (i == 2) {
						holder.iv_device_img2.updateImage(devDid, channel);
					} else if (i == 3) {
						holder.iv_device_img3.updateImage(devDid, channel);
					}
				}
			}
			break;
		case 3:
			holder.iv_image.setVisibility(View.GONE);
			holder.iv_device_img_3d.setVisibility(View.VISIBLE);
			holder.ll_more_camera.setVisibility(View.GONE);
			// The 3D view shows channel "0" of the entry's own did while the grid and the plain
			// image stay hidden.
			holder.iv_device_img_3d.updateImage(did, "0");
			break;
		// Unknown or ordinary types fall back to one plain image of channel "0".
		default:
			holder.iv_image.setVisibility(View.VISIBLE);
			holder.iv_device_img_3d.setVisibility(View.GONE);
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_image.updateImage(did, "0");
			break;
		}

		holder.tv_id.setText(device_id);
		holder.tv_name.setText(device_name);
		return converView;
	}

	class ViewHolder {
		HeaderView iv_image;
		HeaderView iv_device_img_3d;
		TextView tv_name;
		TextView tv_id;
		LinearLayout ll_more_camera;
		HeaderView iv_device_img0;
		HeaderView iv_device_img1;
		HeaderView iv_device_img2;
		HeaderView iv_device_img3;
	}

}
