/*
 * Puts a list of access-point records into a list widget, one row per record. Each row shows the
 * record's SSID, a check mark when the record is flagged selected, and one of five signal icons.
 * update swaps in a new list by reference and asks the widget to redraw. getView recycles rows
 * through a holder kept in each row's tag.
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

public class WifiSetAdapter extends BaseAdapter {
	private List<APListVO> list;
	private Context context;

	public WifiSetAdapter(Context ctx, List<APListVO> mlist) {
		list = mlist;
		this.context = ctx;
	}

	/**
	 * Stores the caller's list reference instead of a copy. notifyDataSetChanged makes the widget
	 * call getCount and getView again against the new list.
	 */
	public void update(List<APListVO> mlist) {
		list = mlist;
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
		// Ids are positions, so an id names a slot, not a record, and changes whenever the list is
		// reordered or replaced.
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		ViewHolder holder;
		// A null view means no row is available for reuse. Inflate a new row and cache its
		// children in a holder set as the tag, so recycled rows skip findViewById.
		if (contentView == null) {
			holder = new ViewHolder();
			contentView = LayoutInflater.from(context).inflate(R.layout.item_wifi_set_list, parent, false);
			holder.tv_ssid = (TextView) contentView.findViewById(R.id.tv_ssid);
			holder.iv_selected = (ImageView) contentView.findViewById(R.id.iv_selected);
			holder.iv_image = (ImageView) contentView.findViewById(R.id.iv_image);
			contentView.setTag(holder);
		} else {
			holder = (ViewHolder) contentView.getTag();
		}
		APListVO vo = list.get(position);
		holder.tv_ssid.setText(vo.getSsid());
		boolean selected = vo.isSelected();
		if (selected) {
			holder.iv_selected.setVisibility(View.VISIBLE);
		} else {
			holder.iv_selected.setVisibility(View.GONE);
		}
		String signal = vo.getSignal();
		// The weakest icon is the default and stays when the signal is empty or outside 1..100;
		// for example, 0 or 150 shows strength 1.
		Drawable drawable = context.getResources().getDrawable(R.drawable.ic_strength1);
		if (!Tools.isEmpty(signal)) {
			// A non-numeric signal string makes parseInt throw NumberFormatException out of
			// getView.
			int sign = Integer.parseInt(signal);
			// Buckets are 20 wide and include their upper bound: 20 gives strength 1, 21 gives 2,
			// and 100 gives 5.
			if (sign>0&&sign<=20) {
				drawable = context.getResources().getDrawable(R.drawable.ic_strength1);
			}else if (sign>20&&sign<=40) {
				drawable = context.getResources().getDrawable(R.drawable.ic_strength2);
			} else if (sign>40&&sign<=60) {
				drawable = context.getResources().getDrawable(R.drawable.ic_strength3);
			} else if (sign>60&&sign<=80) {
				drawable = context.getResources().getDrawable(R.drawable.ic_strength4);
			} else if (sign>80&&sign<=100) {
				drawable = context.getResources().getDrawable(R.drawable.ic_strength5);
			}
		}
		holder.iv_image.setImageDrawable(drawable);
		return contentView;
	}

	class ViewHolder {
		TextView tv_ssid;
		ImageView iv_selected;
		ImageView iv_image;

	}

}
