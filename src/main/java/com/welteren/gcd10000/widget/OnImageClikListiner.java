/*
 * Callbacks from the image pager for a photo tap and for pager teardown.
 */
package com.welteren.gcd10000.widget;

public interface OnImageClikListiner {
	public void onPhotoClicked();
	public void onPagerDestroy();
}
