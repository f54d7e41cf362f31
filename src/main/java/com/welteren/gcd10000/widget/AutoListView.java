package com.welteren.gcd10000.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;

/**
 * Pull-down list (see MyListView) that also loads the next page: when the footer comes into view
 * and the last page came back full (setResultSize == page size), the load listener is called.
 */
public class AutoListView extends MyListView implements AbsListView.OnScrollListener {
	private final TextView footer;
	private int pageSize = 10;
	private boolean loading = false;
	private boolean loadFull = false;
	private OnLoadListener onLoadListener;

	public interface OnLoadListener {
		void onLoad();
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public AutoListView(Context context) {
		this(context, null);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		int padding = (int) (15 * getResources().getDisplayMetrics().density);
		footer.setPadding(0, padding, 0, padding);
		footer.setText(R.string.pull_more);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		onLoadListener = listener;
	}

	public void setOnRefreshListener(final OnRefreshListener listener) {
		setonRefreshListener(listener == null ? null : new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listener.onRefresh();
			}
		});
	}

	/** Number of items the last load returned; fewer than a page means nothing more to load. */
	public void setResultSize(int resultSize) {
		loadFull = resultSize < pageSize;
		footer.setText(loadFull ? R.string.pull_nothing : R.string.pull_more);
	}

	public void onLoadComplete() {
		loading = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && !loading && !loadFull && !isRefreshing()
				&& onLoadListener != null && getLastVisiblePosition() == getCount() - 1
				&& getCount() - getHeaderViewsCount() - getFooterViewsCount() >= pageSize) {
			loading = true;
			footer.setText(R.string.pull_loading);
			onLoadListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
