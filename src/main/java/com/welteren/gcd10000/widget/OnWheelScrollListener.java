/*
 * Notifies a listener when a wheel starts scrolling and when it stops.
 */
package com.welteren.gcd10000.widget;

public interface OnWheelScrollListener 
{
	void onScrollingStarted(WheelView wheel);
	
	void onScrollingFinished(WheelView wheel);
}
