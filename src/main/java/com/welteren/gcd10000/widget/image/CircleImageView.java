/*
 * Clips the image to a circle rather than a rounded rectangle by overriding outline.
 */
package com.welteren.gcd10000.widget.image;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Device snapshot (HeaderView.updateImage) drawn in a circle.
 */
public class CircleImageView extends RoundImageView {

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void outline(Path path, RectF bounds) {
		// The circle is centered and uses the shorter side as its diameter, so a 200 by 120 view
		// gets radius 60.
		path.addCircle(bounds.centerX(), bounds.centerY(), Math.min(bounds.width(), bounds.height()) / 2, Path.Direction.CW);
	}
}
