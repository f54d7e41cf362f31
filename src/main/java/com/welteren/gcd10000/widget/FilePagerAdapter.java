/*
 * Shows each path's picture full-page, decoded at a reduced size to fit the screen. Taps on a page
 * are passed to the listener, and when a data change leaves the list empty the listener is told to
 * close the pager.
 */
package com.welteren.gcd10000.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Pages of image files: each page shows the picture at its path, scaled down to the screen; a tap
 * reports onPhotoClicked, and once the last picture is gone onPagerDestroy.
 */
public class FilePagerAdapter extends BasePagerAdapter {
	private OnImageClikListiner mOnImageClikListiner;

	public FilePagerAdapter(Context context, List<String> resources) {
		super(context, resources);
	}

	public void setOnImageClickListeneer(OnImageClikListiner listener) {
		mOnImageClikListiner = listener;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = new ImageView(mContext);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Each page decodes its file when the pager creates it; a file that does not decode gives
		// a null bitmap and an empty page.
		view.setImageBitmap(decode(mResources.get(position)));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnImageClikListiner != null) {
					mOnImageClikListiner.onPhotoClicked();
				}
			}
		});
		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return view;
	}

	private Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// loaded.
		BitmapFactory.decodeFile(path, options);
		int max = Math.max(mContext.getResources().getDisplayMetrics().widthPixels,
				mContext.getResources().getDisplayMetrics().heightPixels);
		options.inSampleSize = 1;
		// The sample size doubles while the longer side exceeds twice the screen's longer side.
		// For an 8000x6000 image on a 1080x1920 screen the limit is 3840: 8000 → 4000 → 2000, so
		// the sample size is 4. If the bounds could not be read, outWidth is -1 and the loop ends
		// at once.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > max * 2) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Checked after the pages are rebuilt, so onPagerDestroy follows removal of the last
		// picture.
		if (getCount() == 0 && mOnImageClikListiner != null) {
			mOnImageClikListiner.onPagerDestroy();
		}
	}
}
