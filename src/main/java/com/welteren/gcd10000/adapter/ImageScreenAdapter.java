package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.FileInfoVO;

import java.util.List;

/**
 * Grid of a device's screenshots: a small copy of each picture, with a mark on the selected ones.
 */
public class ImageScreenAdapter extends BaseAdapter {
	private final Context context;
	private List<FileInfoVO> list;

	public ImageScreenAdapter(Context context, List<FileInfoVO> list) {
		this.context = context;
		this.list = list;
	}

	public void update(List<FileInfoVO> list) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_album_image_list, parent, false);
		}
		FileInfoVO vo = list.get(position);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		((ImageView) convertView.findViewById(R.id.iv_image)).setImageBitmap(BitmapFactory.decodeFile(vo.getPath(), options));
		convertView.findViewById(R.id.iv_selected).setVisibility(vo.getIsSelected() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
