/*
 * Draws three rings and, while searching, a translucent 45-degree beam that a posted runnable
 * turns by 6 degrees every 40 ms, one full turn per 2.4 seconds. setSearching starts or stops that
 * loop. A finished tap inside the inner disc calls the listener with the opposite of the current
 * state; the view itself changes state only when setSearching is called.
 */
package com.welteren.gcd10000.scan.radar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Radar of the LAN scan: rings with a sweeping beam while searching. A tap on the centre asks the
 * listener to start or stop the search (onOperate with the new state).
 */
public class SearchDevicesView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean isSearching = false;
	private float angle = 0;
	private ISearchListener searchListener;

	public interface ISearchListener {
		void onOperate(boolean isSearch);
	}

	private final Runnable sweep = new Runnable() {
		@Override
		public void run() {
			// Steps stay in the range 0 to 354: 60 steps of 6 degrees make a turn.
			angle = (angle + 6) % 360;
			invalidate();
			if (isSearching) {
				// The loop re-posts itself only while searching, so clearing the flag ends it
				// after at most one more frame.
				postDelayed(this, 40);
			}
		}
	};

	public SearchDevicesView(Context context) {
		super(context);
	}

	public SearchDevicesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSearching(boolean isSearch) {
		isSearching = isSearch;
		// Removing any pending run first keeps repeated calls from starting two loops that would
		// turn the beam twice as fast.
		removeCallbacks(sweep);
		if (isSearch) {
			post(sweep);
		}
		invalidate();
	}

	public void setSearchListener(ISearchListener listener) {
		searchListener = listener;
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(sweep);
		super.onDetachedFromWindow();
	}

	private float radius() {
		// Half the shorter side, less 2 px so the stroke fits; a 300x200 view gives 98, and the
		// centre disc 98/3, about 32.7.
		return Math.min(getWidth(), getHeight()) / 2f - 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
		boolean inCentre = Math.sqrt(dx * dx + dy * dy) <= radius() / 3;
		if (event.getAction() == MotionEvent.ACTION_UP && inCentre && searchListener != null) {
			searchListener.onOperate(!isSearching);
		}
		// A press outside the disc returns false, so this view gets no more events from that
		// gesture; a press inside keeps the gesture through ACTION_UP.
		return inCentre || event.getAction() != MotionEvent.ACTION_DOWN;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.rgb(120, 170, 220));
		for (int i = 1; i <= 3; i++) {
			canvas.drawCircle(cx, cy, r * i / 3, paint);
		}
		if (isSearching) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(90, 30, 140, 230));
			// The arc runs from angle-45 to angle, so the beam's leading edge sits at the current
			// angle.
			canvas.drawArc(cx - r, cy - r, cx + r, cy + r, angle - 45, 45, true, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(isSearching ? Color.rgb(30, 140, 230) : Color.GRAY);
		canvas.drawCircle(cx, cy, r / 3, paint);
	}
}
