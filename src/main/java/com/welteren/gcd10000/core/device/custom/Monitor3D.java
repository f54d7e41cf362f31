/*
 * Receives decoded video frames through the IAVListener callbacks, hands them to the ECPlayer3D
 * base for drawing, and can save the most recent YUV frame as a JPEG. The frame callbacks store
 * the frame in fields and post a runnable to mHandler, which runs on the looper of the thread that
 * built the view. bIsDisplayFinished acts as a one-slot gate: it is cleared before posting and set
 * again by the runnable, so frames arriving while one is pending are dropped. The save methods
 * reuse the stored YUV frame and its size, converting it to an RGB565 bitmap through FfmpegIF.
 */
package com.welteren.gcd10000.core.device.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.nio.ByteBuffer;

public class Monitor3D extends ECPlayer3D implements IAVListener {
    private static final String TAG = "Monitor3D";
    static int iPosX = 390;
    static int iPosY = 100;

    private Handler mHandler = new Handler();

    private Bitmap m_lastBmp = null;
    /**
     * True when no posted frame is waiting to be drawn; any frame arriving while it is false is
     * discarded rather than queued.
     */
    private Boolean bIsDisplayFinished = true;


    public Monitor3D(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    /**
     * Only stores the bitmap; it appears on screen only if a later mUpdateBmpUI run draws
     * m_lastBmp before updateMoreVFrame replaces it.
     */
    public void updateVFrame(Bitmap bmp, Boolean inBoolean) {
        m_lastBmp = bmp;

    }

    public void changeModelDegree3D(int modelDegree) {
        changeModelDegree(modelDegree);
    }

    public void changeModel3D(int model) {
        changeModel(model);
    }

    public void updateScreenOrientation(Boolean fgFullScreen, int dimenId) {
        vSetWindow(fgFullScreen, dimenId);
    }

    /**
     * Full screen keeps the display's pixel size. Otherwise, a 1920x1080 display gives
     * 1920*1024/1080 = 1820 > 1365, so width becomes MATCH_PARENT and height stays 1080; a
     * 1080x1920 display gives 576, so width stays 1080 and height takes the dimen resource.
     */
    private void vSetWindow(Boolean fgFullScreen, int dimenId) {
        DisplayMetrics dm = new DisplayMetrics();
        dm = this.getResources().getDisplayMetrics();
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;

        Log.e("my", "xWidth:" + mWidth + " xHeight:" + mHeight);
        if (!fgFullScreen) {
            // Aspect ratio scaled by 1024; wider than roughly 4:3 fills the parent width
            int Rate = mWidth * 1024 / mHeight;
            if (Rate > 1365) {
                mWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
            } else {
                mHeight = (int) getResources().getDimension(dimenId);
            }
        }
        // Requires the view to already have RelativeLayout parameters; any other layout type makes
        // this cast throw.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.width = mWidth;
        layoutParams.height = mHeight;
        this.setLayoutParams(layoutParams);
    }

    private int mWidth;
    private int mHeight;
    private int mImgWidth;
    private int mImgHeight;

    @Override
    public void updateMoreVFrame(String did, int channel, Bitmap bmp) {
        if (bIsDisplayFinished) {
            // A frame is accepted unless playback mode and the stream flag are both set.
            if (!isPlayback || !isStreamFlag) {
                bIsDisplayFinished = false;
                m_lastBmp = bmp;
                mHandler.post(mUpdateBmpUI);
            }
        }
    }

    @Override
    public void updateMoreDataAVInfo(String did, int channel, byte[] datas,
                                     int nAVDataSize, int iAVflag, int bmpWidth, int bmpHeight, int fps) {
    }

    @Override
    public void updateMoreAudio(String did, int channel, byte[] audioBuff,
                                int audioSize) {
    }

    /**
     * Keeps a reference to the caller's array and records the width and height with it, for both
     * drawing and later saving.
     */
    @Override
    public void updateMoreYUVFrame(String did, int channel, byte[] yuvDatas,
                                   int width, int height) {
        if (bIsDisplayFinished) {
            if (!isPlayback || !isStreamFlag) {
                bIsDisplayFinished = false;
                m_yuvDatas = yuvDatas;
                mImgWidth = width;
                mImgHeight = height;
                mHandler.post(mUpdateYuvUI);
            }
        }

    }

    @Override
    public void updateMoreDataAVInfoDate(String did, int channel, int in_iMsec,
                                         byte cPositionId, int codeRate) {
    }

    @Override
    public void updateAVInfo(String did, int channel, int codeInfo, int errCode, String strInfo) {
    }

    private byte[] m_yuvDatas;
    /**
     * Runs on the handler's thread, draws the stored bitmap and reopens the gate for the next
     * frame.
     */
    final Runnable mUpdateBmpUI = new Runnable() {
        public void run() {
            setNewBitmap(m_lastBmp);

            bIsDisplayFinished = true;
        }
    };
    final Runnable mUpdateYuvUI = new Runnable() {
        public void run() {
            setNewYuvData(m_yuvDatas, mImgWidth, mImgHeight);
            bIsDisplayFinished = true;
        }
    };

    /**
     * RGB565 uses two bytes per pixel, so a 640x480 frame needs 640*480*2 = 614400 bytes. Any
     * exception is logged, and whatever bitmap exists at that point is returned, null if creation
     * had not happened yet.
     */
    private Bitmap convertBitmap(byte[] yuvDatas, int width, int height) {
        Bitmap bitmap = null;
        int size = width * height * 2;
        byte[] out_bmp565 = null;
        ByteBuffer bmp565Buf = null;

        try {
            out_bmp565 = new byte[size];
            FfmpegIF.changeYUV2RGB565(yuvDatas, out_bmp565, width, height);

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bmp565Buf = ByteBuffer.wrap(out_bmp565);
            bitmap.copyPixelsFromBuffer(bmp565Buf);
        } catch (Exception e) {
            Log.e("BaseMonitor", e.getMessage(), e);
        }

        return bitmap;
    }

    /**
     * Writes to SCREENSHOT_DIR plus the user ID and a slash, or straight into SCREENSHOT_DIR when
     * Tools.isEmpty reports the ID empty. The name is the device ID plus an optional underscore
     * and first extra parameter, so "A1" with "2" gives "A1_2.jpg". The bitmap is recycled
     * afterwards and must not be used by the caller again.
     */
    public void saveLastPicture(Context context, String userID, String strDid, Bitmap bitmap, String... params) {
        if (bitmap != null) {
            try {
                String channel = "";

                if (params != null && params.length > 0) {
                    channel = "_" + params[0];
                }

                if (!Tools.isEmpty(userID)) {
                    userID = userID + "/";
                }

                PublicFunction.createPath(ConstantsCore.SCREENSHOT_DIR + userID);
                PublicFunction.saveImageToGallery(context, bitmap, ConstantsCore.SCREENSHOT_DIR + userID, strDid + channel + ".jpg", true);
                bitmap.recycle();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Same naming and location as the bitmap overload, but converts the last stored YUV frame;
     * nothing is written before the first YUV frame arrives.
     */
    public void saveLastPicture(Context context, String userID, String strDid, String... params) {
        try {
            if (m_yuvDatas != null) {
                Bitmap bitmap = convertBitmap(m_yuvDatas, mImgWidth, mImgHeight);
                String channel = "";

                if (params != null && params.length > 0) {
                    channel = "_" + params[0];
                }

                if (!Tools.isEmpty(userID)) {
                    userID = userID + "/";
                }

                PublicFunction.createPath(ConstantsCore.SCREENSHOT_DIR + userID);
                PublicFunction.saveImageToGallery(context, bitmap, ConstantsCore.SCREENSHOT_DIR + userID, strDid + channel + ".jpg", true);
                bitmap.recycle();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns the result of saveImageToGallery for strPath and fileName, or false when no YUV
     * frame is stored or an exception is caught.
     */
    public boolean saveCutPicture(Context context, String strPath, String fileName) {
        Boolean flag = false;

        if (m_yuvDatas != null) {
            try {
                Bitmap bitmap = convertBitmap(m_yuvDatas, mImgWidth, mImgHeight);
                String path = Utils.getImageOrVideoPath(context, "Image", DID);
                PublicFunction.createPath(path);
                flag = PublicFunction.saveImageToGallery(context, bitmap, strPath, fileName, true);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return flag;
    }

    public boolean isPTZCap = false;
    private boolean isPlayback = false;
    private boolean isStreamFlag = false;

    /**
     * Together with the stream flag, decides whether incoming frames are accepted.
     */
    public void setPlayback(boolean isPlayback) {
        this.isPlayback = isPlayback;
    }

    public boolean isPlayback() {
        return isPlayback;
    }

    public void setStreamFlag(boolean flag) {
        isStreamFlag = flag;
    }

    public boolean isStreamFlag() {
        return isStreamFlag;
    }
}
