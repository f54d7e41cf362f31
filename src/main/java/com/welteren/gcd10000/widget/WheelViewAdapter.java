package com.welteren.gcd10000.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies wheel items as strings by index. Observers can be registered so the wheel reacts when
 * the data changes, and unregistered when they should stop getting notifications.
 */
public interface WheelViewAdapter {
	/**
	 * Gets items count
	 * 
	 * @return the count of wheel items
	 */
	public int getItemsCount();

	/**
	 * Gets a wheel item by index.
	 * 
	 * @param index
	 *            the item index
	 * @return the wheel item text
	 */
	public String getItem(int index);
	
	public View getEmptyItem(View view, ViewGroup parent);
	
	public int getEnd();
	
	public int getMaximumLength();

	/**
	 * Register an observer that is called when changes happen to the data used
	 * by this adapter.
	 * 
	 * @param observer
	 *            the object that gets notifications
	 */
	public void registerDataSetObserver(DataSetObserver observer);

	/**
	 * Unregister an observer that has previously been registered with this
	 * adapter via {@link #registerDataSetObserver}.
	 * 
	 * @param observer
	 *            the object to unregister
	 */
	public void unregisterDataSetObserver(DataSetObserver observer);
	
}
