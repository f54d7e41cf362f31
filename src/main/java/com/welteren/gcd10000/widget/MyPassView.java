/*
 * Draws a three-segment strength meter under a password field. Each text change in the watched
 * EditText recomputes level through strength and redraws. onDraw lights the first level segments
 * in that level's color and highlights only the label that matches the level.
 */
package com.welteren.gcd10000.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.welteren.gcd10000.R;

/**
 * Password strength bar under a password field: three segments (weak, middle, strong), lit up to
 * the strength of the text typed in the field set by setEditextListener.
 */
public class MyPassView extends View {
	private static final int[] COLORS = { Color.rgb(230, 70, 60), Color.rgb(240, 170, 30), Color.rgb(60, 170, 80) };
	private static final int[] LABELS = { R.string.weak, R.string.middle, R.string.strong };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int level = 0;

	public MyPassView(Context context) {
		this(context, null);
	}

	public MyPassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Each call adds one more watcher, so every field passed here updates the same bar.
	 */
	public void setEditextListener(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				level = strength(s.toString());
				invalidate();
			}
		});
	}

	/** 0 for no text; else 1 to 3 by how many of digits, letters and other characters it mixes. */
	static int strength(String pwd) {
		if (pwd.length() == 0) {
			return 0;
		}
		boolean digit = false, letter = false, other = false;
		for (char c : pwd.toCharArray()) {
			if (Character.isDigit(c)) {
				digit = true;
			} else if (Character.isLetter(c)) {
				letter = true;
			} else {
				other = true;
			}
		}
		int kinds = (digit ? 1 : 0) + (letter ? 1 : 0) + (other ? 1 : 0);
		// Text under six characters always gives 1; otherwise the result is the number of kinds
		// present: "abc12" gives 1, "abc123" gives 2, "abc12!" gives 3, "abcdef" gives 1.
		return pwd.length() < 6 ? 1 : kinds;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is 2.5 text sizes; the bar takes the top fifth and the labels sit on the
		// bottom line.
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (paint.getTextSize() * 2.5f), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() / 3f;
		float barHeight = getHeight() / 5f;
		for (int i = 0; i < 3; i++) {
			// All lit segments share the current level's color, so at level 2 the first two
			// segments use COLORS[1].
			paint.setColor(i < level ? COLORS[level - 1] : Color.LTGRAY);
			// A 2 px inset on each side leaves a 4 px gap between segments.
			canvas.drawRect(i * w + 2, 0, (i + 1) * w - 2, barHeight, paint);
			paint.setColor(i == level - 1 ? COLORS[i] : Color.GRAY);
			canvas.drawText(getContext().getString(LABELS[i]), i * w + w / 2, getHeight() - paint.descent(), paint);
		}
	}
}
