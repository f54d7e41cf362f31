/*
 * Fills a grid of record cells from LocationVO entries, where an entry is either a text label or a
 * coloured block. Every bind first resets the cell to blank white, then shows the title when x is
 * 0 and a title exists, or else fills the background with the entry's colour resource.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.LocationVO;
import com.lingdian.common.tools.util.Tools;

import java.util.List;

public class RecordAdapter extends BaseAdapter{
	
	private List<LocationVO> list;
	
	private Context context;
	
	public RecordAdapter(Context context,List<LocationVO> list) {
		this.list = list;
		this.context = context;
	}
	
	public void update(List<LocationVO> list){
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
			converView = LayoutInflater.from(context).inflate(R.layout.item_set_record_list, parent, false);
			holder.tv_image = (TextView) converView.findViewById(R.id.tv_image);
		
			converView.setTag(holder);
		} else {
			holder = (ViewHolder) converView.getTag();
		}
		LocationVO vo = list.get(position);
		int pos = vo.getX();
		Integer color = vo.getColor();
		String title = vo.getTitle();
		
		// The reset is needed because recycled cells may still hold a title or colour from an
		// earlier entry.
		holder.tv_image.setText("");
		holder.tv_image.setBackgroundColor(context.getResources().getColor(R.color.white));
		// Column 0 holds labels: for example, x = 0 with a title shows that title aligned to the
		// top, while x = 3 with a colour shows only the colour.
		if(pos == 0 && !Tools.isEmpty(title)){
			holder.tv_image.setGravity(Gravity.TOP);
			holder.tv_image.setText(title);
		}else if(!Tools.isEmpty(color) && color>0){
			holder.tv_image.setBackgroundColor(context.getResources().getColor(color));
		}
		return converView;
	}

	class ViewHolder {
		TextView tv_image;
	}

}
