/*
 * Renderer for one flat view: frames set from any thread are held in fields and drawn on the GL
 * thread through ECPlaneJni, keyed by position. Surface creation initialises the native slot,
 * surface size changes go to change, and each draw first pushes the current pan offsets and rate.
 */
package com.welteren.egl;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ECPlaneRender implements GLSurfaceView.Renderer {

	private final static String TAG = "ECPlaneRender";
	private final static int FRAG_MODE_BMP = 1;
	private final static int FRAG_MODE_YUV = 2;

	public int m_frag_mode;
	public float m_transY;
	public float m_transX;
	protected int position;
	private Bitmap bitmap;
	private byte[] yuv;
	private int width;
	private int height;
	public float m_rate;

	@Override
	public void onDrawFrame(GL10 gl) {
		// Nothing is drawn until a bitmap or YUV frame has been set; the lock matches renderBmp
		// and renderYuv so mode, buffer and size change together.
		if(yuv != null || bitmap != null){
			synchronized(this){
				changeParam();
				ECPlaneJni.onDrawFrame(position, m_frag_mode, bitmap, yuv, width, height);
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		ECPlaneJni.change(position, width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		initParam();
	}

	public void init(int mode, int width, int height) {
	}

	public synchronized void renderBmp(Bitmap bitmap) {
		m_frag_mode = FRAG_MODE_BMP;
		this.bitmap = bitmap;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
	}
	
	/**
	 * The stored bitmap is left as is and both buffers go to native code; m_frag_mode tells them
	 * apart.
	 */
	public synchronized void renderYuv(byte[] yuv, int width, int height) {
		m_frag_mode = FRAG_MODE_YUV;
		this.yuv = yuv;
		this.width = width;
		this.height = height;
	}

	public ECPlaneRender() {

	}


	public void initParam() {
		ECPlaneJni.nativeInit(position);
	}

	private void changeParam() {
		ECPlaneJni.setAngleX(position, m_transX);
		ECPlaneJni.setAngleY(position, m_transY);
		ECPlaneJni.setRate(position, m_rate);
	}

	/**
	 * 清理Renderer
	 */
	public void clearRenderer(boolean isClear)
	{
	    ECPlaneJni.nativeFree(position);
	    System.gc();
	}
	
}
