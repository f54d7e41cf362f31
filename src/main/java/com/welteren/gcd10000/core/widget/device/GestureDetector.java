/*
 * Wraps android's detector and switches to a zoom mode once a second finger is down. On entering
 * that mode the detector gets a synthetic cancel, so a tap or double tap in progress is not
 * reported. The mode lasts until an up or cancel arrives, and the zoom listener consumes every
 * event in it.
 */
package com.welteren.gcd10000.core.widget.device;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 视频画面手势: single-finger gestures go to android's detector; while two or more fingers are
 * down the events go to the zoom listener instead.
 */
public class GestureDetector {

    /** 手势回调 (android's callbacks incl. onDoubleTap) */
    public static class SimpleOnGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
    }

    /** 双指缩放回调 */
    public interface OnZoomInListener {
        void onZoom(MotionEvent event);
    }

    private final android.view.GestureDetector detector;
    private OnZoomInListener zoomInListener;
    private boolean zooming = false;

    public GestureDetector(Context context, SimpleOnGestureListener listener) {
        detector = new android.view.GestureDetector(context, listener);
        // Double taps are delivered only because the same listener is also set as the double-tap
        // listener.
        detector.setOnDoubleTapListener(listener);
    }

    public void setOnZoomInListener(OnZoomInListener listener) {
        this.zoomInListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getPointerCount() >= 2 && !zooming) {
            zooming = true;
            // A copy is changed, not the caller's event. recycle then returns the copy to the
            // pool.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            detector.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (zooming) {
            if (zoomInListener != null) {
                zoomInListener.onZoom(event);
            }
            // ACTION_UP comes only when the last finger lifts, so lifting one of two fingers keeps
            // zoom mode, and the zoom listener still gets those events.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                zooming = false;
            }
            return true;
        }
        return detector.onTouchEvent(event);
    }
}
