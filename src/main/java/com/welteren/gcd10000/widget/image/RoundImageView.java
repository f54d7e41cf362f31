/*
 * Clips what HeaderView draws to an outline, by default a rectangle with 8 dp corners; subclasses
 * change the shape by overriding outline.
 */
package com.welteren.gcd10000.widget.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.welteren.gcd10000.widget.HeaderView;

/**
 * Device snapshot (HeaderView.updateImage) drawn with rounded corners.
 */
public class RoundImageView extends HeaderView {
	private final Path clip = new Path();
	private final RectF rect = new RectF();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The outline the image is clipped to. */
	protected void outline(Path path, RectF bounds) {
		float r = 8 * getResources().getDisplayMetrics().density;
		path.addRoundRect(bounds, r, r, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// addRoundRect appends to the path, so the path is cleared before each draw.
		clip.reset();
		// The bounds follow the current size on every draw.
		rect.set(0, 0, getWidth(), getHeight());
		outline(clip, rect);
		// Restoring to the saved count removes the clip after the content is drawn.
		int save = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
