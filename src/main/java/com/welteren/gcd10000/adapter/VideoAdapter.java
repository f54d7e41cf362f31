/*
 * Binds a list of DevListVO entries to ListView rows, choosing each row's layout from the entry's
 * type. Type 2 shows up to four thumbnails taken from the entry's member list, type 1 shows
 * channels "0" to "3" of one DID, and any other type shows a single image for channel "0". Rows
 * are recycled through a ViewHolder stored as the view's tag, so every branch resets the
 * visibility of the views it uses. update swaps in a list and redraws.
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

public class VideoAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * The constructor and update store the caller's list reference, and every call below reads it
	 * directly, so it must not be null.
	 */
	private List<DevListVO> list;
	
	public VideoAdapter(Context context,List<DevListVO> list) {
		this.list = list;
		this.context = context;
	}
	
	/**
	 * Passing the same list instance still triggers a redraw, which is how a caller refreshes
	 * after editing the list in place.
	 */
	public void update(List<DevListVO> list) {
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
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row is inflated and its child views are looked up once, then cached in the tag;
		// recycled rows read that cache back instead of searching again.
		if (convertView == null) {
			holder = new ViewHolder();
			// attachToRoot is false because the ListView adds the returned row itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_video_list, parent, false);
			holder.iv_image = (HeaderView) convertView.findViewById(R.id.iv_image);
			holder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);
			holder.iv_device_img0 = (HeaderView) convertView.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (HeaderView) convertView.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (HeaderView) convertView.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (HeaderView) convertView.findViewById(R.id.iv_device_img3);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		DevListVO vo = list.get(position);
		String did = vo.getDid();
		String name = vo.getName();
		
		String text_id = "";
		String text_name = "";
		int type = vo.getType();
		// The four thumbnails are collected so the group and multi-channel branches can set their
		// visibility in a loop.
		HeaderView[] slots = {holder.iv_device_img0, holder.iv_device_img1, holder.iv_device_img2, holder.iv_device_img3};
		// A recycled row may have been a group row with the ID line hidden, so the line is made
		// visible before the switch.
		holder.tv_id.setVisibility(View.VISIBLE);
		switch (type) {
		case 2:		// group
			text_id = context.getResources().getString(R.string.group_id_info, did);
			text_name = context.getResources().getString(R.string.group_name_info, name);
			
			holder.tv_id.setVisibility(View.GONE);
			holder.iv_image.setVisibility(View.GONE);
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			
			// Thumbnails without a member are hidden, so a null or empty member list hides all four.
			for (int i = 0; i < slots.length; i++) {
				// Unused slots become INVISIBLE rather than GONE, so they keep their space.
				// Example: two members leave slots 0 and 1 visible and slots 2 and 3 invisible.
				slots[i].setVisibility(vo.getList() != null && i < vo.getList().size() ? View.VISIBLE : View.INVISIBLE);
			}
			if (vo.getList() != null && vo.getList().size() > 0) {
				List<DevListVO> list = vo.getList();
				// Every member is visited, but only indices 0 to 3 reach a thumbnail. With six
				// members, only the first four are drawn.
				for (int i = 0; i < list.size(); i++) {
					DevListVO devListVO = list.get(i);
					String devdid = devListVO.getDid();
					String channel = devListVO.getChannel();
					if (i == 0) {
						holder.iv_device_img0.updateImage(devdid, channel);
					} else if (i == 1) {
						holder.iv_device_img1.updateImage(devdid, channel);
					} else if (i == 2) {
						holder.iv_device_img2.updateImage(devdid, channel);
					} else if (i == 3) {
						holder.iv_device_img3.updateImage(devdid, channel);
					}
				}
			}
			break;
		case 1:		// multi-channel device
			text_id = context.getResources().getString(R.string.device_id_info, did);
			text_name = context.getResources().getString(R.string.device_name_info, name);
			
			holder.iv_image.setVisibility(View.GONE);
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			
			// All four slots are shown again because a recycled group row may have hidden some of
			// them.
			for (HeaderView slot : slots) {
				slot.setVisibility(View.VISIBLE);
			}
			holder.iv_device_img0.updateImage(did,"0");
			holder.iv_device_img1.updateImage(did,"1");
			holder.iv_device_img2.updateImage(did,"2");
			holder.iv_device_img3.updateImage(did,"3");
			break;
		default:
			text_id = context.getResources().getString(R.string.device_id_info, did);
			text_name = context.getResources().getString(R.string.device_name_info, name);
			
			// The four-thumbnail panel is hidden, so any slot visibility left over from a recycled
			// row does not show.
			holder.iv_image.setVisibility(View.VISIBLE);
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_image.updateImage(did,"0");
			break;
		}
		// The texts are set after the switch so each branch's formatted strings apply. A group row
		// still gets ID text, but its view is hidden.
		holder.tv_id.setText(text_id);
		holder.tv_name.setText(text_name);
		return convertView;
	}
	
	class ViewHolder {
		HeaderView iv_image,iv_device_img0,iv_device_img1, iv_device_img2, iv_device_img3;
		LinearLayout ll_more_camera;
		TextView tv_id, tv_name;
	}

}
