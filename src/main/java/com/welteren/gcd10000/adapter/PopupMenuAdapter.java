/*
 * Feeds a popup menu list where each entry gives a title, an optional icon resource, an optional
 * text gravity and an optional type that selects the title colour. getView reuses the row's
 * ViewHolder and sets colour, gravity, icon and text from the entry at that position; updateData
 * replaces the list and redraws.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.PopupMenuVO;

import java.util.List;

public class PopupMenuAdapter extends BaseAdapter {
	
	private Context context;
	private List<PopupMenuVO> list;
	
	public PopupMenuAdapter(Context context,List<PopupMenuVO> list){
		this.context=context;
		this.list=list;
	}

	@Override
	public int getCount() {
		// A null list is treated as an empty menu, so the popup shows no rows instead of failing
		// on size().
		return (list==null)?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		return (list==null)?null:list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void updateData(List<PopupMenuVO> list){
		this.list=list;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convert, ViewGroup parent) {
		ViewHolder holder;
		if (null == convert) {
			holder = new ViewHolder();
			convert = LayoutInflater.from(context).inflate(R.layout.item_popupmenu_list, parent, false);
			holder.ll_popupwindow = (LinearLayout)convert.findViewById(R.id.ll_popupwindow);
			holder.tv_title = (TextView)convert.findViewById(R.id.tv_title);
			holder.iv_icon = (ImageView)convert.findViewById(R.id.iv_icon);
			convert.setTag(holder);
		} else {
			holder = (ViewHolder)convert.getTag();
		}
		String title=list.get(position).getTitle();
		Integer icon=list.get(position).getIcon();
		Integer type=list.get(position).getType();
		Integer location=list.get(position).getLocation();
		// Type 1 marks a highlighted entry in blue; null or any other type gets gray, and the
		// colour is set on every bind so recycled rows don't keep the blue.
		if(null != type && type == 1){
			holder.tv_title.setTextColor(context.getResources().getColor(R.color.blue));
		} else{
			holder.tv_title.setTextColor(context.getResources().getColor(R.color.gray));
		}
		if(null != location){
			// location is passed to setGravity as a Gravity flag value.
			holder.tv_title.setGravity(location);
		}
		// icon is a drawable resource ID; without one the icon view is GONE, so the title takes
		// the free space.
		if(null!=icon){
			Drawable drawable = context.getResources().getDrawable(icon);  
			holder.iv_icon.setImageDrawable(drawable);	
			holder.iv_icon.setVisibility(View.VISIBLE);
		}else{
			holder.iv_icon.setVisibility(View.GONE);
		}
		holder.tv_title.setText(title);
		return convert;
	}
	
	public static class ViewHolder{
		LinearLayout ll_popupwindow;
		TextView tv_title;
		ImageView iv_icon;
		
	}

}
