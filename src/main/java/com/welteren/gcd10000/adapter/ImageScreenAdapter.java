package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.FileInfoVO;

import java.util.List;

/**
 * Grid of a device's screenshots: a small copy of each picture, with a mark on the selected ones.
 */
public class ImageScreenAdapter extends RowAdapter<FileInfoVO> {
	public ImageScreenAdapter(Context context, List<FileInfoVO> list) {
		super(context, list, R.layout.item_album_image_list);
	}

	@Override
	protected void bind(View row, FileInfoVO item) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		((ImageView) row.findViewById(R.id.iv_image)).setImageBitmap(BitmapFactory.decodeFile(item.getPath(), options));
		row.findViewById(R.id.iv_selected).setVisibility(item.getIsSelected() ? View.VISIBLE : View.GONE);
	}
}
