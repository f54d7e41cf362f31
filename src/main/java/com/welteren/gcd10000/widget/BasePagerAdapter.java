/*
 * Base ViewPager adapter over a list of paths owned by the caller. Subclasses create the page
 * views; this class removes them, counts them and reports when the primary page changes. Because
 * every page counts as changed, notifyDataSetChanged rebuilds the visible pages from the list.
 */
package com.welteren.gcd10000.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over a list of resources (paths); tells its item-change listener which page became the
 * current one, and rebuilds all pages on notifyDataSetChanged.
 */
public abstract class BasePagerAdapter extends PagerAdapter {
	protected final Context mContext;
	protected final List<String> mResources;
	/**
	 * Starts at -1 so that the first primary page, even position 0, is always reported.
	 */
	protected int mCurrentPosition = -1;
	protected OnItemChangeListener mOnItemChangeListener;

	public interface OnItemChangeListener {
		void onItemChange(int currentPosition);
	}

	public BasePagerAdapter(Context context, List<String> resources) {
		mContext = context;
		mResources = resources;
	}

	public void setOnItemChangeListener(OnItemChangeListener listener) {
		mOnItemChangeListener = listener;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// The pager calls setPrimaryItem repeatedly for the same page; this check reports each
		// change only once.
		if (mCurrentPosition != position) {
			mCurrentPosition = position;
			if (mOnItemChangeListener != null) {
				mOnItemChangeListener.onItemChange(position);
			}
		}
	}

	@Override
	public int getCount() {
		return mResources == null ? 0 : mResources.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because subclasses return the page view itself from instantiateItem.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager destroy and recreate every page after
		// notifyDataSetChanged, so removed or reordered paths show correctly.
		return POSITION_NONE;
	}
}
