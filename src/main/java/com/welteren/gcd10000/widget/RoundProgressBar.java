/*
 * Shows a count-down as a ring that fills clockwise from the top, with the remaining seconds in
 * the middle. startCountDownTime resets the count and posts tick on the main looper. Each tick
 * adds one second and redraws, then either reposts itself for a second later or, once elapsed
 * reaches total, stops and calls the listener. stop and detaching from the window both remove the
 * pending tick.
 */
package com.welteren.gcd10000.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round count-down: a ring that fills once per count-down with the seconds left in the middle;
 * at zero the finish listener is called with this view.
 */
public class RoundProgressBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int mRadius;
	private int total;
	private int elapsed;
	private OnProgressFinishListener listener;

	public interface OnProgressFinishListener {
		void progressFinished(View view);
	}

	/**
	 * For sendTime 3 the view shows 3s, then 2s with a 120 degree arc after one second, and
	 * finally 0s with a full ring, when the listener runs.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			elapsed++;
			invalidate();
			if (elapsed >= total) {
				stop();
				if (listener != null) {
					listener.progressFinished(RoundProgressBar.this);
				}
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = (int) (60 * getResources().getDisplayMetrics().density);
	}

	public void setmRadius(int radius) {
		mRadius = radius;
		// The measured size depends on the radius, so a new layout is needed.
		requestLayout();
		invalidate();
	}

	/** Counts down sendTime seconds from now, replacing any count-down still running. */
	public void startCountDownTime(OnProgressFinishListener listener, int sendTime) {
		// Removes any pending tick first, so two chains never count at the same time.
		stop();
		this.listener = listener;
		total = sendTime;
		elapsed = 0;
		invalidate();
		handler.postDelayed(tick, 1000);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}

	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = mRadius * 2 + 10;
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a tenth of the radius but at least 4 px, and r is reduced so the ring fits
		// inside the view; a 120 px radius in a 250 px square gives stroke 12 and r 108.
		float stroke = Math.max(4, mRadius / 10f);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float r = Math.min(mRadius, Math.min(cx, cy)) - stroke;
		oval.set(cx - r, cy - r, cx + r, cy + r);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, r, paint);
		// With total 0 no arc is drawn, which avoids dividing by zero.
		if (total > 0) {
			paint.setColor(Color.rgb(30, 140, 230));
			canvas.drawArc(oval, -90, 360f * elapsed / total, false, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(r / 2);
		// Offsetting by half of descent plus ascent centers the text vertically on cy.
		canvas.drawText((total - elapsed) + "s", cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
