package com.welteren.egl;

/**
 * 渲染回调: the native renderer asks its view to draw the next frame.
 */
public interface IAVListener {
    void onRequestRender();
}
