/*
 * Draws video on a GLSurfaceView through GLProgram, either as three YUV planes (mode 2) or as a
 * bitmap (mode 1). Producer threads call init to set the mode and size and allocate the plane
 * buffers, then updateYuv or updateBmp to store data and request a render. onDrawFrame runs on the
 * GL thread and reads the same fields under the renderer's monitor. In mode 2, init must run with
 * a positive size before updateYuv, because only init allocates the buffers.
 */
package com.welteren.gcd10000.core.device.custom.yuv;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFrameRenderer implements GLSurfaceView.Renderer {

    private GLProgram glProgram = new GLProgram(0);
    private GLSurfaceView mTargetSurface;

    private int m_frag_mode;
    private Bitmap m_lastBmp;
    private int mVideoWidth, mVideoHeight;
    private ByteBuffer yBuff, uBuff, vBuff;


    public GLFrameRenderer(GLSurfaceView surface) {
        mTargetSurface = surface;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // The program and vertex buffers are built only once; later calls skip this.
        if (!glProgram.isProgramBuilt()) {

            glProgram.buildProgram();
            glProgram.createBuffers(GLProgram.squareVertices);

        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        GLES20.glViewport(0, 0, width, height);

    }

    /**
     * Scale and translation set directly by callers; change() passes them to the program before
     * each draw.
     */
    public float m_rate, m_transX, m_transY;

    private void change() {

        glProgram.setRate(m_rate);
        glProgram.setTranslate(m_transX, m_transY);
    }

    @Override
    public void onDrawFrame(GL10 gl) {


        synchronized (this) {

            // Mode 2 draws YUV planes, mode 1 draws the last bitmap
            if (m_frag_mode == 2) {

                // The planes stay null until init has run in mode 2 with a positive size.
                if (yBuff != null) {

                    // updateYuv's put calls leave each position at the end of the data, so the
                    // buffers are rewound before GL reads them.
                    yBuff.position(0);
                    uBuff.position(0);
                    vBuff.position(0);

                    change();
                    glProgram.drawFrame(null, new Buffer[]{yBuff, uBuff, vBuff}, mVideoWidth, mVideoHeight);
                }
            } else if (m_frag_mode == 1) {

                if (m_lastBmp != null) {
                    change();
                    glProgram.drawFrame(m_lastBmp, null, mVideoWidth, mVideoHeight);
                }
            }

        }
    }

    public void init(int mode, int w, int h) {

        m_frag_mode = mode;
        // A zero or negative size stores only the mode and leaves the buffers, size and texture
        // unchanged.
        if (w <= 0 || h <= 0) {

            return;
        }

        synchronized (this) {
        mVideoWidth = w;
        mVideoHeight = h;

        if (m_frag_mode == 2) {
            // The chroma planes are each a quarter of the luma plane: 640x480 gives 307200 bytes
            // for Y and 76800 each for U and V.
            int yarraySize = w * h;
            int uvarraySize = yarraySize / 4;

            synchronized (this) {

                yBuff = ByteBuffer.allocate(yarraySize);
                uBuff = ByteBuffer.allocate(uvarraySize);
                vBuff = ByteBuffer.allocate(uvarraySize);
                glProgram.updateGenTexture(2);
            }
        } else if (mode == 1) {

            synchronized (this) {
                glProgram.updateGenTexture(1);
            }
        }
        }

    }


    /**
     * A null plane skips the update. A plane longer than its buffer, or buffers not yet allocated,
     * throws inside the try, and the error is only logged.
     */
    public void updateYuv(byte[] ydata, byte[] udata, byte[] vdata) {
        if (ydata == null || udata == null || vdata == null) return;

        try {

            synchronized (this) {

                yBuff.clear();
                uBuff.clear();
                vBuff.clear();

                yBuff.put(ydata, 0, ydata.length);
                uBuff.put(udata, 0, udata.length);
                vBuff.put(vdata, 0, vdata.length);

            }
            mTargetSurface.requestRender();
        } catch (Exception e) {
            Log.e("GLFrameRenderer", e.getMessage(), e);
        }
    }

    /**
     * Stores only the reference; it is drawn on the next frame while the mode is 1.
     */
    public void updateBmp(Bitmap bitmap) {


        synchronized (this) {

            m_lastBmp = bitmap;
        }

        mTargetSurface.requestRender();
    }

    /**
     * Switches back to bitmap mode and clears the program's state.
     */
    public void clearRenderer(boolean flag) {
        m_frag_mode = 1;
        glProgram.clearAll();
    }

}
