/*
 * Java side of the planejni native library for flat views. Every native call takes an int first,
 * which ECPlaneRender fills with its position, so the calls for one view are keyed by that id. The
 * constant groups repeat the codes in ECGL2Jni with the same values.
 */
package com.welteren.egl;

import android.graphics.Bitmap;

public class ECPlaneJni {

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
    
	private static ECPlaneJni manager = null;

	static {
		// Runs once at class initialisation; if the library cannot be loaded, the first use of
		// this class fails.
		System.loadLibrary("planejni");
	}

	public static ECPlaneJni getInstance()
	{
		if (null == manager)
		{
			manager = new ECPlaneJni();
		}
		return manager;
	}

	public static native void nativeInit(int method);

	public static native void nativeFree(int method);

	public static native void change(int method, int width, int height);

	public static native void setRate(int method, float rate);

	public static native void setAngleX(int method , float angleX);

	public static native void setAngleY(int method , float angleY);
	
	/**
	 * fragMode picks the buffer; ECPlaneRender passes 1 for bitmap and 2 for YUV, along with both
	 * buffers and the frame size.
	 */
	public static native void onDrawFrame(int method, int fragMode, Bitmap bitmap,  byte[] yuv,  int w,  int h);
}
