/*
 * Lists Wi-Fi access points found for setup, showing each SSID, a check mark on the selected one
 * and an icon matching its signal strength. The signal is a numeric string sorted into five bands
 * of twenty; update swaps the list and redraws.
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

public class SoundWaveAdapter extends BaseAdapter{
	
	private List<APListVO> list;
	
	private Context context;

	public SoundWaveAdapter(Context context, List<APListVO> list) {
		this.list = list;
		this.context = context;
	}
	
	public void update(List<APListVO> list){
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
			converView = LayoutInflater.from(context).inflate(R.layout.item_sound_wave_list, parent, false);
			holder.tv_ssid = (TextView) converView.findViewById(R.id.tv_ssid);
			holder.iv_selected = (ImageView) converView.findViewById(R.id.iv_selected);
			holder.iv_image = (ImageView) converView.findViewById(R.id.iv_image);
			converView.setTag(holder);
		} else {
			holder = (ViewHolder) converView.getTag();
		}
		APListVO vo = list.get(position);
		
		holder.tv_ssid.setText(vo.getSsid());
		boolean isSelected = vo.isSelected();
		// Only the chosen access point shows the check mark; the others use GONE so the row closes
		// up the space.
		if(isSelected){
			holder.iv_selected.setVisibility(View.VISIBLE);
		}else{
			holder.iv_selected.setVisibility(View.GONE);
		}
		
		String signal = vo.getSignal();
		// The weakest icon is the default, so an empty signal string, or a value of 0 or less or
		// above 100, still shows strength 1.
		Drawable drawable = context.getResources().getDrawable(R.drawable.ic_strength1);
		if(!Tools.isEmpty(signal)){
			// Bands are upper-inclusive: 20 is strength 1, 21 is strength 2, and 55 lands in 41–60
			// for strength 3.
			int sl = Integer.parseInt(signal);
			if(sl > 0 && sl <= 20){
				drawable = context.getResources().getDrawable(R.drawable.ic_strength1);
			}else if(sl > 20 && sl <= 40){
				drawable = context.getResources().getDrawable(R.drawable.ic_strength2);
			}else if(sl > 40 && sl <= 60){
				drawable = context.getResources().getDrawable(R.drawable.ic_strength3);
			}else if(sl > 60 && sl <= 80){
				drawable = context.getResources().getDrawable(R.drawable.ic_strength4);
			}else if(sl > 80 && sl <= 100){
				drawable = context.getResources().getDrawable(R.drawable.ic_strength5);
			}
		}
		holder.iv_image.setImageDrawable(drawable);
		return converView;
	}

	class ViewHolder {
		TextView tv_ssid;
		ImageView iv_selected;
		ImageView iv_image;
	}

}
