package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.FileInfoVO;
import com.welteren.gcd10000.widget.file.VideoFrameImageLoader;

import java.util.List;

/**
 * Grid of recorded videos: the first frame of each; while removing (isRemove), a mark on the
 * selected ones.
 */
public class VideoRecodeAdapter extends BaseAdapter {
	private final Context context;
	private final VideoFrameImageLoader videoImageLoader;
	private List<FileInfoVO> list;
	private boolean isRemove;

	public VideoRecodeAdapter(Context context, List<FileInfoVO> list, boolean isRemove,
			VideoFrameImageLoader videoImageLoader) {
		this.context = context;
		this.list = list;
		this.isRemove = isRemove;
		this.videoImageLoader = videoImageLoader;
	}

	public void update(List<FileInfoVO> list, boolean isRemove) {
		this.list = list;
		this.isRemove = isRemove;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_album_video_list, parent, false);
		}
		FileInfoVO vo = list.get(position);
		videoImageLoader.showImage(vo.getPath(), (ImageView) convertView.findViewById(R.id.iv_image));
		convertView.findViewById(R.id.iv_selected).setVisibility(isRemove && vo.getIsSelected() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
