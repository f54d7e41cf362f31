/*
 * Notifies a listener with the old and new values when a wheel's value changes.
 */
package com.welteren.gcd10000.widget;

public interface OnWheelChangedListener 
{
	void onChanged(WheelView wheel, int oldValue, int newValue);
	
}
