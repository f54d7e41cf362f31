/*
 * Adds a pull-to-refresh header to a ListView. A downward drag that starts at the top of the list
 * makes the header grow. Touch events drive a small state machine: DONE hides the header, while
 * PULL and RELEASE follow the drag. Lifting the finger in RELEASE switches to REFRESHING, which
 * holds the header at full height and calls the listener once. Moves are ignored while refreshing
 * or when no listener is set, and only onRefreshComplete returns to DONE.
 */
package com.welteren.gcd10000.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;

/**
 * ListView with a pull-down header: pulled from the top past the header's height and released,
 * it shows "refreshing" and calls the refresh listener until onRefreshComplete.
 */
public class MyListView extends ListView {
	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	private final TextView header;
	private final int headerHeight;
	private int state = DONE;
	private float startY = -1;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public MyListView(Context context) {
		this(context, null);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Full header height is 50 dp in pixels (100 px at density 2), which is also how far the
		// pull must reach to get RELEASE.
		headerHeight = (int) (50 * getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		setHeaderHeight(0);
		addHeaderView(header, null, false);
	}

	private void setHeaderHeight(int height) {
		// Keeps the params the list gave the header (their view type stops it being recycled as a row).
		AbsListView.LayoutParams p = (AbsListView.LayoutParams) header.getLayoutParams();
		if (p == null) {
			p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1);
		}
		// The header never goes below 1 px, so DONE leaves it 1 px high.
		p.height = Math.max(height, 1);
		header.setLayoutParams(p);
	}

	private void setState(int newState) {
		state = newState;
		switch (state) {
		case PULL:
			header.setText(R.string.pull_down_refresh);
			break;
		case RELEASE:
			header.setText(R.string.release_refresh);
			break;
		case REFRESHING:
			header.setText(R.string.pull_loading);
			setHeaderHeight(headerHeight);
			break;
		default:
			header.setText("");
			setHeaderHeight(0);
			break;
		}
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** Hides the header again once the listener's refresh has ended. */
	public void onRefreshComplete() {
		setState(DONE);
	}

	protected boolean isRefreshing() {
		return state == REFRESHING;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// -1 means no drag is being tracked; a drag only counts while the first row is
			// showing.
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = ev.getY();
			}
			if (startY >= 0 && state != REFRESHING && refreshListener != null) {
				// The pull is half the finger travel: at density 2, a 130 px drag gives 65 (PULL)
				// and a 220 px drag gives 110 (RELEASE).
				int pull = (int) (ev.getY() - startY) / 2;
				if (pull > 0) {
					setState(pull >= headerHeight ? RELEASE : PULL);
					setHeaderHeight(pull);
				} else if (state != DONE) {
					setState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// RELEASE can only be reached with a listener set, so this call always has a target.
			if (state == RELEASE) {
				setState(REFRESHING);
				refreshListener.onRefresh();
			} else if (state == PULL) {
				setState(DONE);
			}
			startY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
