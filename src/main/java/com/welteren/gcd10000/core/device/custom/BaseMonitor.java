/*
 * Base OpenGL ES 2.0 view that owns a GLFrameRenderer and passes it decoded frames, either as a
 * Bitmap or as planar YUV bytes split into three separate arrays. Subclasses push frames through
 * the two protected methods. The view also holds the camera identifier, channel and password, and
 * the touch control mode, for subclasses to use.
 */
package com.welteren.gcd10000.core.device.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.welteren.gcd10000.core.device.custom.yuv.GLFrameRenderer;

import java.nio.ByteBuffer;

public abstract class BaseMonitor extends GLSurfaceView {
    private static final String TAG = "BaseMonitor";
    /** 控制模式(无、拖动、缩放) */
    public enum MODE {
        NONE, DRAG, ZOOM
    }

    /**
     * Starts as NONE, and nothing in this class changes it, so subclasses set every transition.
     */
    public MODE mode = MODE.NONE;

    protected GLFrameRenderer mRenderer;

    public Context mContext;

    // 摄像机的标识和密码，用于登陆到摄像机上
    public String DID;
    // 摄像机的号码
    public int mchannel;
    public String password;

    public String getDID() {
        return DID;
    }

    public void setDID(String dID) {
        DID = dID;
    }

    public int getMchannel() {
        return mchannel;
    }

    public void setMchannel(int mchannel) {
        this.mchannel = mchannel;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    };

    public BaseMonitor(Context context) {
        super(context);
        mContext = context;
        // The client version has to be set before setRenderer so that the EGL context is created
        // for OpenGL ES 2.0.
        this.setEGLContextClientVersion(2);
        mRenderer = new GLFrameRenderer(this);
        setRenderer(mRenderer);
    }

    public BaseMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        this.setEGLContextClientVersion(2);
        mRenderer = new GLFrameRenderer(this);
        setRenderer(mRenderer);
    }

    public BaseMonitor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        mContext = context;
        this.setEGLContextClientVersion(2);
        mRenderer = new GLFrameRenderer(this);
        setRenderer(mRenderer);
    }

    protected void setNewBitmap(Bitmap bmp) {
        mRenderer.updateBmp(bmp);
    }

    /**
     * Expects one planar frame: the full Y plane, then the U plane, then the V plane, with each
     * chroma plane a quarter of the luma size. A null array returns at once, and an array shorter
     * than width*height*3/2 is logged and dropped.
     */
    protected void setNewYuvData(byte[] datas, int width, int height) throws Exception {
        if (datas == null) return;
        ByteBuffer[] yuvData = new ByteBuffer[3];
        yuvData[0] = ByteBuffer.allocateDirect(width * height);
        yuvData[1] = ByteBuffer.allocateDirect(width / 2 * height / 2);
        yuvData[2] = ByteBuffer.allocateDirect(width / 2 * height / 2);
        int[] linesize = new int[3];
        linesize[0] = width;
        linesize[1] = width / 2;
        linesize[2] = width / 2;
        // For 640x480 the check needs 460800 bytes: Y is 307200 bytes at offset 0, U is 76800
        // bytes at offset 307200 and V is 76800 bytes at offset 384000.
        if (datas.length >= width * height * 3 / 2) {
            ByteBuffer[] buffer = new ByteBuffer[3];
            // wrap sets position to the offset and limit to offset plus length, so each put below
            // copies only that plane's slice.
            buffer[0] = ByteBuffer.wrap(datas, 0, width * height);
            buffer[1] = ByteBuffer.wrap(datas, width * height, width * height / 4);
            buffer[2] = ByteBuffer.wrap(datas, width * height + width * height / 4, width * height / 4);
            for (int i = 0; i < 3; i++) {
                yuvData[i].position(0);
                yuvData[i].put(buffer[i]); //put those YUV byte arrays to buffer
                yuvData[i].position(0);
                yuvData[i].limit(yuvData[i].capacity());
            }
            // Each direct buffer was rewound with its limit at capacity, so remaining() equals the
            // plane size and the whole plane is copied back out.
            byte[] dst = new byte[yuvData[0].remaining()];
            yuvData[0].get(dst, 0, dst.length);
            byte[] dstu = new byte[yuvData[1].remaining()];
            yuvData[1].get(dstu, 0, dstu.length);
            byte[] dstv = new byte[yuvData[2].remaining()];
            yuvData[2].get(dstv, 0, dstv.length);
            mRenderer.updateYuv(dst, dstu, dstv);
        } else {
            Log.e(TAG, "Wrong arrays size: " + datas.length);
        }
    }
}
