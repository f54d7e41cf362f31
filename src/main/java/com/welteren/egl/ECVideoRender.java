/*
 * Connects a GLSurfaceView renderer to the native ECGL2Jni layer, which does the drawing and
 * handles the gestures. Callers hand frames to renderBmp or renderYuv. Those methods, like
 * onDrawFrame on the GL thread, lock this instance, so a draw sees one frame's mode, buffer and
 * size together. Model settings are kept in fields and sent to native when the surface is created.
 * The angle and rate setters keep running values on the Java side and send each new result to
 * native.
 */
package com.welteren.egl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ECVideoRender implements GLSurfaceView.Renderer,SurfaceTexture.OnFrameAvailableListener {

    /**
     * These are the running totals that the increment setters add to before sending a value to
     * native. They are volatile, so a read on another thread sees the latest write.
     */
    public  volatile float mRate = 4.0f;
    public  volatile float mAngleX = 0.0f;
    public  volatile float mAngleY = 0;
    /**
     * This field is static, so every instance shares it. changeModelDegree, setiModelDegree and
     * initModelParam all write it, and onSurfaceCreated reads it.
     */
    public static int iModelDegree = 2;

    private static final float angleY_default =  0;
    private static final String TAG = "ECVideoRender";
    private static final int FRAG_MODE_BMP = 1;
    private static final int FRAG_MODE_YUV = 2;

    private Bitmap bitmap;
    private byte[] yuv;
    private int m_frag_mode;
    private int width,height;
    int iModelType = 1;
    int iModelErect = 1;
    float fRate = 3.85f;
    float fRateMax =  3.85f;
    float fRateMin =  3.3f;


    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        // Nothing is drawn until a frame arrives. Each render method replaces only its own buffer,
        // so both references can be non-null; m_frag_mode records which setter ran last.
        if(yuv !=null || bitmap!=null)
        {
            ECGL2Jni.onDrawFrame(m_frag_mode,bitmap,yuv,width,height);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        ECGL2Jni.change(width, height);

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // This runs each time the GL surface is created. So values stored by initModelParam or the
        // field setters reach native only at the next surface creation.
        initParam(iModelDegree,iModelErect,iModelType,fRate,fRateMax,fRateMin);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

    }

    /**
     * The size is read from the bitmap itself, so a null bitmap throws NullPointerException here.
     */
    public synchronized void renderBmp(Bitmap bitmap) {

        m_frag_mode = FRAG_MODE_BMP;
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    /**
     * The array is stored by reference, so its contents are read at the next draw. The caller
     * supplies the dimensions.
     */
    public synchronized void renderYuv(byte[] yuv, int width, int height) {

        m_frag_mode = FRAG_MODE_YUV;
        this.yuv = yuv;
        this.width = width;
        this.height = height;
    }

    public void onZoom(float fFirstX,float fFirstY,float fSecondX,float fSecondY,float fNowDistance,float fPreviousDistance)
    {
        ECGL2Jni.onZoom(fFirstX,fFirstY,fSecondX,fSecondY,fNowDistance,fPreviousDistance);
    }

    public void onScroll(float fFirstX,float fFirstY,float fSecondX,float fSecondY, float fDistanceX,float fDistanceY)
    {
        ECGL2Jni.onScroll(fFirstX,fFirstY,fSecondX,fSecondY,fDistanceX,fDistanceY);
    }

    public void onDoubleTap(float fX,float fY)
    {
        ECGL2Jni.onDoubleTap(fX,fY);
    }

    public void onSingleTapUp()
    {
        ECGL2Jni.onSingleTapUp();
    }

    public void onUp()
    {
        ECGL2Jni.onUp();
    }

    /**
     * The static field is updated as well, so a surface created later initialises native with this
     * degree.
     */
    public void changeModelDegree(int iModelDegree)
    {
        ECVideoRender.iModelDegree = iModelDegree;
        ECGL2Jni.changeModelDegree(iModelDegree);
    }

    public void changeModelErect(int iModelErect)
    {
       ECGL2Jni.changeModelErect(iModelErect);
    }


    /**
     * Only the Java-side Y angle is reset. The iModelType field is stored through setiModelType,
     * not here.
     */
    public void changeModel(int iModelType)
    {
        // 置 0
        mAngleY = 0;
        ECGL2Jni.changeModel(iModelType);
    }

    public void setAngleX(float fAngle)
    {
        mAngleX = fAngle;
        ECGL2Jni.setAngleX(mAngleX);
    }

    /**
     * The angle has no clamp or wrap; for example, 350 + 20 sends 370.
     */
    public void setAngleXIncrement(float fIncrement)
    {
        mAngleX +=fIncrement;
        ECGL2Jni.setAngleX(mAngleX);
    }

    public void setAngleY(float fAngle)
    {
        mAngleY=fAngle;
        // clamp the vertical angle to +/-50.81429 degrees
        if(mAngleY >=50.81429f)
        {
            mAngleY = 50.81429f;
        }
        else if(mAngleY<=-50.81429f)
        {
            mAngleY = -50.81429f;
        }
        ECGL2Jni.setAngleY(mAngleY);
    }

    public void setAngleYIncrement(float fIncrement)
    {
        mAngleY+=fIncrement;
        // For example, 45 + 10 = 55 is cut to 50.81429, and -50 + -3 = -53 becomes -50.81429.
        if(mAngleY >=50.81429f)
        {
            mAngleY = 50.81429f;
        }
        else if(mAngleY<=-50.81429f)
        {
            mAngleY = -50.81429f;
        }
        ECGL2Jni.setAngleY(mAngleY);
    }

    public void setRate(float fRate)
    {
        mRate = fRate;
        ECGL2Jni.setRate(mRate);
    }

    /**
     * fRateMin and fRateMax are not consulted here; for example, 4.0 + 0.5 sends 4.5.
     */
    public void setRateIncrement(float fIncrement)
    {
        mRate+=fIncrement;
        ECGL2Jni.setRate(mRate);
    }


    public void setRotateEnlarge(boolean isRotateEnlarge,int waitTime)
    {
        ECGL2Jni.setRotateEnlarge(isRotateEnlarge,waitTime);
    }

    public void setAutoPtz(boolean isAutoPtz,int waitTime)
    {
        ECGL2Jni.setAutoPtz(isAutoPtz,waitTime);
    }

    public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // Only the raw x and y of the start and end events are passed, with the two velocities.
        ECGL2Jni.onFling(e1.getX(),e1.getY(),e2.getX(),e2.getY(),velocityX,velocityY);
    }

    /**
     * This calls nativeInit, which differs from the six-argument overload that onSurfaceCreated
     * uses.
     */
    public void initParam()
    {
        ECGL2Jni.nativeInit();
    }


    public void initParam(int iModelDegree,int iModelErect,int iModelType,float fRate,float fRateMax,float fRateMin)
    {
        ECGL2Jni.nativeInitParam(iModelDegree,iModelErect,iModelType,fRate,fRateMax,fRateMin);
    }

    /**
     * This only stores the values. It must run before the surface is created for native to receive
     * them.
     */
    public void initModelParam(int iModelDegree,int iModelErect,int iModelType,float fRate,float fRateMax,float fRateMin)
    {
        this.iModelType = iModelType;
        ECVideoRender.iModelDegree = iModelDegree;
        this.iModelErect = iModelErect;
        this.fRate = fRate;
        this.fRateMax = fRateMax;
        this.fRateMin = fRateMin;
    }

    public void setAutoPtz(Boolean isAutoPtz,int waitTime)
    {
        ECGL2Jni.setAutoPtz(isAutoPtz,waitTime);
    }

    /**
     * This is not a Renderer callback, so the owner must call it to run nativeFree.
     */
    public void onDestroyed()
    {
        ECGL2Jni.nativeFree();
    }

    public int getiModelType() {
        return iModelType;
    }

    public void setiModelType(int iModelType) {
        this.iModelType = iModelType;
    }

    public int getiModelDegree() {
        return iModelDegree;
    }

    public void setiModelDegree(int iModelDegree) {
        ECVideoRender.iModelDegree = iModelDegree;
    }

    public int getiModelErect() {
        return iModelErect;
    }

    public void setiModelErect(int iModelErect) {
        this.iModelErect = iModelErect;
    }

    public float getfRate() {
        return fRate;
    }

    public void setfRate(float fRate) {
        this.fRate = fRate;
    }

    public float getfRateMax() {
        return fRateMax;
    }

    public void setfRateMax(float fRateMax) {
        this.fRateMax = fRateMax;
    }

    public float getfRateMin() {
        return fRateMin;
    }

    public void setfRateMin(float fRateMin) {
        this.fRateMin = fRateMin;
    }
}
