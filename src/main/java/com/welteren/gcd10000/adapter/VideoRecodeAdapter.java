/*
 * Draws each video's first frame through the shared VideoFrameImageLoader. The selected mark shows
 * only while isRemove is on and the item is selected, so leaving remove mode hides every mark.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.FileInfoVO;
import com.welteren.gcd10000.widget.file.VideoFrameImageLoader;

import java.util.List;

/**
 * Grid of recorded videos: the first frame of each; while removing (isRemove), a mark on the
 * selected ones.
 */
public class VideoRecodeAdapter extends RowAdapter<FileInfoVO> {
	private final VideoFrameImageLoader videoImageLoader;
	private boolean isRemove;

	public VideoRecodeAdapter(Context context, List<FileInfoVO> list, boolean isRemove,
			VideoFrameImageLoader videoImageLoader) {
		super(context, list, R.layout.item_album_video_list);
		this.isRemove = isRemove;
		this.videoImageLoader = videoImageLoader;
	}

	/**
	 * The flag is set before update, whose notifyDataSetChanged redraws the rows with it.
	 */
	public void update(List<FileInfoVO> list, boolean isRemove) {
		this.isRemove = isRemove;
		update(list);
	}

	@Override
	protected void bind(View row, FileInfoVO item) {
		videoImageLoader.showImage(item.getPath(), (ImageView) row.findViewById(R.id.iv_image));
		row.findViewById(R.id.iv_selected).setVisibility(isRemove && item.getIsSelected() ? View.VISIBLE : View.GONE);
	}
}
