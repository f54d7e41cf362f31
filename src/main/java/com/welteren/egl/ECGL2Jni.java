/*
 * Java side of the gl2jni native library: static native methods pass the view size, model
 * settings, touch gestures and frame data to native code, and the constant groups name the model
 * type, degree and mounting values those calls are named after. The library loads when the class
 * initialises, so the first use of any member loads it. A static listener lets requestRender
 * forward redraw requests to whichever listener was registered last.
 */
package com.welteren.egl;

import android.graphics.Bitmap;

public class ECGL2Jni {

    /**
     * 模型的 类型
     */
    public static class MODEL_TYPE_MODEL
    {
	// 所有可旋转的视频画面状态： 小平面状态 ， 球形 ， 圆台状态
	public static final int	MODEL_TYPE_MODEL_NORMAL =1;
	public static final int MODEL_TYPE_MODEL_BOWL = 2; 
	public final static int MODEL_TYPE_MODEL_FOUR_SCREEN = 3; // 四分屏的样式
    }
    
    /**
     * 模型的 角度
     */
    public static class MODEL_TYPE_DEGREE
    {
	public static final int	MODE_TYPE_DEGREE_180 = 1;
	public static final int	MODE_TYPE_DEGREE_360 = 2;
	public static final int MODE_TYPE_DEGREE_720 = 3; 
	public final static int MODE_TYPE_DEGREE_PLANE = 4;
    }
    
    /**
     * 设备模型Erect
     */
    public static class MODEL_TYPE_ERECT
    {
	public final static int MODEL_TYPE_ERECT_UP = 1; // 顶端吊装
	public static final int MODEL_TYPE_ERECT_SIDE = 2;// 侧面镶嵌
    }
    
	/**
	 * Shared by all callers; it stays null until setAVListener runs.
	 */
	private static IAVListener mListener;
	private static ECGL2Jni manager = null;

	static {
		// Runs once at class initialisation; if the library cannot be loaded, initialisation fails
		// and every later use of the class fails too.
		System.loadLibrary("gl2jni");
	}

	/**
	 * Creates the single instance lazily on first call; the class has no instance fields, so the
	 * instance only gives callers an object to hold.
	 */
	public static ECGL2Jni getInstance()
	{
		if (null == manager)
		{
			manager = new ECGL2Jni();
		}
		return manager;
	}

	public static void setAVListener(IAVListener listener)
	{
		mListener = listener;
	}
	
	public static void requestRender()
	{
		// Without a listener the redraw request is dropped silently.
		if(mListener != null){
			mListener.onRequestRender();
		}
	}
	
	public native static void init(int width, int height,int[] position);

	public native static void nativeInit();

	public native static void nativeFree();

	public native static void nativeInitParam(int iModelDegree, int iModelErect, int iModelType, float fRate, float fRateMax, float fRateMin);

	public native static void change(int width, int height);

	public native static void setRate(float rate);

	public native static void setAngleX(float angleX);

	public native static void setAngleY(float angleY);
	
	public native static void setAutoPtz(boolean isAutoPtz, int waitTime);
	
	public native static void setRotateEnlarge(boolean isRotateEnlarge, int waitTime);
	
	public native static void onSingleTapUp();
	
	public native static void onUp();
	
	public native static void onZoom(float fx_0, float fy_0, float fx_1 , float fy_1, float distanceX, float distanceY);
	public native static void onScroll(float fx_0, float fy_0, float fx_1 , float fy_1, float distanceX, float distanceY);
	public native static void onDoubleTap(float fx_0, float fy_0);
	public native static void onFling(float fx_0, float fy_0, float fx_1 , float fy_1, float velocityX, float velocityY);
	/**
	 * 配置类型样式=   MODEL_TYPE_MODEL
	 * 即视频画面样式的  显示的地方
	 * @param iModelType
	 */
	public native static void changeModel(int iModelType); // 调用model修改
	
	/**
	 * 配置类型的Erect
	 * @param iModelErect
	 */
	public native static void changeModelErect(int iModelErect);
	
	public native static void changeModelDegree(int iModelDegree);

	public native static void processBitmap(Bitmap bitmap);
	
	public native static void onDrawFrame(int fragMode, Bitmap bitmap,  byte[] yuv,  int w,  int h);
}
