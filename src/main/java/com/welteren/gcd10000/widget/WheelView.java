/*
 * Draws a picker wheel: the adapter's current item sits between two lines, with its neighbours
 * above and below. A vertical drag adds to offset. Each full item height of offset moves
 * currentItem one step against the drag direction, and the remainder shifts the drawn text. On
 * release, a remainder over half an item moves one more step. setCurrentItem keeps the index in
 * range, wrapping when cyclic and clamping otherwise.
 */
package com.welteren.gcd10000.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel that shows the items of a {@link WheelViewAdapter} around the current one.
 * Dragging moves the current item; scrolling and changing listeners are told about it.
 */
public class WheelView extends View {
	/**
	 * The number of rows the measured height holds; drawing covers one extra row on each side.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private WheelViewAdapter adapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private float lastY;
	private float offset;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidate();
		}
	};

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(18 * getResources().getDisplayMetrics().density);
	}

	private int itemHeight() {
		// Item height is twice the text size: 72 px for 18 dp text at density 2, so the default
		// height is 360 px.
		return (int) (paint.getTextSize() * 2);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = viewAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
			// With an empty adapter this asks for -1, which setCurrentItem ignores.
			if (currentItem >= adapter.getItemsCount()) {
				setCurrentItem(adapter.getItemsCount() - 1);
			}
		}
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (cyclic) {
			// Negative indexes wrap too: with 10 items, -1 gives 9 and 12 gives 2.
			index = ((index % count) + count) % count;
		} else {
			index = Math.max(0, Math.min(index, count - 1));
		}
		// The view only redraws when the index actually changes.
		if (index != currentItem) {
			currentItem = index;
			invalidate();
		}
	}

	public void setCyclic(boolean isCyclic) {
		// currentItem is left as it is here.
		cyclic = isCyclic;
		invalidate();
	}

	/** Moves the wheel by the given number of items; the time of the move is not animated. */
	public void scroll(int itemsToScroll, int time) {
		setCurrentItem(currentItem + itemsToScroll);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize((int) (paint.getTextSize() * 4), widthMeasureSpec);
		setMeasuredDimension(width, resolveSize(itemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = itemHeight();
		float cy = getHeight() / 2f;
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(0, cy - h / 2f, getWidth(), cy - h / 2f, paint);
		canvas.drawLine(0, cy + h / 2f, getWidth(), cy + h / 2f, paint);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		// i runs from -3 to 3, so partly scrolled rows also fill the edges.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			float y = cy + i * h + offset - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			offset = 0;
			// Stops a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			// Truncated toward zero: with 72 px items, an offset of 150 moves from item 5 to item
			// 3 and leaves 6 px.
			int items = (int) (offset / itemHeight());
			if (items != 0) {
				int before = currentItem;
				setCurrentItem(currentItem - items);
				// When the wheel cannot move at an end, the offset is dropped so the text does not
				// drift past it.
				offset = currentItem == before ? 0 : offset - items * itemHeight();
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A remainder past half an item, such as 40 px of 72, steps once more in the drag
			// direction.
			if (Math.abs(offset) > itemHeight() / 2) {
				setCurrentItem(currentItem - (offset > 0 ? 1 : -1));
			}
			offset = 0;
			invalidate();
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingFinished(this);
			}
			break;
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}
}
