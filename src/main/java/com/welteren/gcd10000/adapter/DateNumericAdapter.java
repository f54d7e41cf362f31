/*
 * Hands a wheel the values minValue through maxValue by index, index 0 being minValue, and derives
 * the count, end and widest text from those two bounds. The observable only records registrations;
 * this class sends no change calls to the observers.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welteren.gcd10000.widget.WheelViewAdapter;

/**
 * Wheel items for the whole numbers from minValue to maxValue; non-negative values get two digits.
 */
public class DateNumericAdapter implements WheelViewAdapter {
	private final Context mcontext;
	private final int minValue;
	private final int maxValue;
	private final DataSetObservable observable = new DataSetObservable();

	public DateNumericAdapter(Context mcontext, int minValue, int maxValue) {
		this.mcontext = mcontext;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		// Both ends count: 1 to 31 gives 31 items.
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = minValue + index;
		// Zero and up get "%02d": 5 gives "05" and 12 gives "12"; negatives stay unpadded, so -5
		// gives "-5".
		return value < 0 ? String.valueOf(value) : String.format("%02d", value);
	}

	@Override
	public View getEmptyItem(View view, ViewGroup parent) {
		return view != null ? view : new TextView(mcontext);
	}

	@Override
	public int getEnd() {
		return maxValue;
	}

	@Override
	public int getMaximumLength() {
		// Only the two ends are measured; for -10 to 5, "-10" has 3 characters and "05" has 2, so
		// the result is 3.
		return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}
}
