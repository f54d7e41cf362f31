/*
 * GLSurfaceView that shows a flat video frame through ECPlaneRender on an OpenGL ES 2.0 context.
 * Callers push each frame as a bitmap or YUV buffer; the renderer stores it and draws it on the GL
 * thread. The position given at construction becomes the renderer's native slot id, and redraws
 * can also be requested through onRequestRender.
 */
package com.welteren.egl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

public class ECGLPlaneSurfaceView extends GLSurfaceView implements IAVListener {

	/**
	 * Static, so all instances share the context of the view constructed last.
	 */
	static Context mContext;
	private static String TAG = "ECGLPlaneSurfaceView";

	// GL引擎相关

	public ECPlaneRender mRenderer;

	Bitmap m_bitmap;

	public enum MODE {
		NONE, DRAG, ZOOM
	}

	public String DID;
	public int mchannel;
	public String password;

	 public MODE mode = MODE.NONE;

	public ECGLPlaneSurfaceView(Context context, AttributeSet attrs, int position) {
		super(context, attrs);
		Log.i(TAG, "create object position=" + position);
		mContext = context;
		setEGLContextClientVersion(2); // 创建一个OpenGL ES 2.0 context
		mRenderer = new ECPlaneRender();
		// Set before setRenderer so the GL callbacks already use this slot; the other constructors
		// leave it at 0.
		mRenderer.position = position;
		setRenderer(mRenderer);
	}

	public ECGLPlaneSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setEGLContextClientVersion(2); // 创建一个OpenGL ES 2.0 context
		mRenderer = new ECPlaneRender();
		setRenderer(mRenderer);
	}

	public ECGLPlaneSurfaceView(Context context) {
		super(context);
		mContext = context;
		setEGLContextClientVersion(2); // 创建一个OpenGL ES 2.0 context
		mRenderer = new ECPlaneRender();
		setRenderer(mRenderer);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
	}
	
	/**
	 * 清理Renderer
	 */
	public void clearRenderer(boolean isClear)
	{
	    mRenderer.clearRenderer(isClear);
	}
	
	/**
	 * bitmap must not be null, since the renderer reads its size at once.
	 */
	public void setNewBitmap(Bitmap bitmap){
	    mRenderer.renderBmp(bitmap);
	}
	
	public void setNewYuvData(byte[] yuv, int width, int height){
	    mRenderer.renderYuv(yuv, width, height);
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}
	
	public void onRequestRender() {
		requestRender();
	}

	public void setDID(String dID) {
		DID = dID;
	}

	public String getDID() {
		return DID;
	}

	public void setMchannel(int mchannel) {
		this.mchannel = mchannel;
	}

	public int getMchannel() {
		return mchannel;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
}
