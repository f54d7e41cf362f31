/*
 * Video view built on ECPlayer that takes decoded frames from the IAVListener callbacks, either as
 * Bitmaps or as YUV buffers. It keeps only frames whose device ID and channel match its own,
 * initialises the renderer on the first frame or when the size changes, and passes each frame on
 * for drawing. The latest frame is kept so screenshots can be saved, with YUV converted to RGB565
 * on demand. Touch input drives the shared renderer fields: a pinch changes m_rate, a drag changes
 * m_transX/m_transY, and a drag pushed past the pan border becomes a PTZ command. A single tap in
 * full screen toggles the control views.
 */
package com.welteren.gcd10000.core.device.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.PublicFunction;
import com.welteren.egl.ECGLPlaneSurfaceView;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.lingdian.common.tools.util.Tools;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 				视频有关的一些高级处理，比如全屏时候单击显示/隐藏控制视图，截屏，yuv与bitmap的切换等
 * 
 */
public class Monitor extends ECPlayer implements SurfaceHolder.Callback, IAVListener{
	
	protected static final  String TAG  =  Monitor.class.getSimpleName();
	
	/**
	 * 屏幕边界上下左右
	 */
	 private static final int BORDER_DOWN = 2;
	 private static final int BORDER_LEFT = 3;
	 private static final int BORDER_RIGHT = 4;
	 private static final int BORDER_UP = 1;
	 /**
	  * 屏幕宽高
	  */
	 private int screenHeight;
	 private int screenWidth;
	 
	 /**
	  * 上一帧图片
	  */
	 private Bitmap m_lastBmp;

	 /**
	  * Latest YUV frame, stored by reference exactly as it was delivered. Screenshot methods
	  * convert it with m_width/m_height, so all three must describe the same frame.
	  */
	 public byte[] m_yuvDatas;

	 public int m_width;
	 public int m_height;
	 public boolean support_zoom = true;
	 /**
	  * True means the renderer must be initialised again on the next frame; it starts true and
	  * clearDraw sets it back to true.
	  */
	 private boolean bIsDisplayFinished = true;

	 /**
	  * 是否全屏
	  */
	 public boolean isFullScreen = false;
	 
	 /** 是否支持PTZ控制 */
	 public boolean isPTZCap = false;

	 // 控制视图，如topBar，bottomBar
	 public List<View> viewsList = new ArrayList<View>();

	 private boolean isPlayback = false;

	 private boolean isStreamFlag = false;

	 /**
	  * 屏幕密度
	  */
	 private DisplayMetrics dm;

	 protected GestureDetector mGestureDetector;

	/**
	 * gestureListener is a field initializer, so it has already run when the constructor body
	 * creates the detector, and the detector never receives null.
	 */
	public Monitor(Context context) {
		super(context);
		dm = getDM(context);
		mGestureDetector = new GestureDetector(context, gestureListener);
	}

	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		dm = getDM(context);
		mGestureDetector = new GestureDetector(context, gestureListener);
	}

	public Monitor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		dm = getDM(context);
		mGestureDetector = new GestureDetector(context, gestureListener);
	}

	/**
	 * Besides returning the metrics, this stores the default display's pixel size in
	 * screenWidth/screenHeight as a side effect.
	 */
	private DisplayMetrics getDM(Context context) {
		// 获取屏幕分辨率和密度
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;
		return outMetrics;
	}

	/**
	 * 保存图片到本地
	 * 
	 * @param context
	 * @param userID
	 * @param strDid
	 * @param bitmap
	 *            图片
	 * @param params
	 */
	public void saveLastPicture(Context context, String userID, String strDid, Bitmap bitmap, String... params) {
		// Does nothing for a null bitmap. After saving, the caller's bitmap is recycled, so the
		// caller must not draw it again.
		if (bitmap != null) {
			try {
				String channel = "";
				// The optional first extra argument becomes a channel suffix: strDid "A1" with
				// params {"2"} gives the file name "A1_2.jpg".
				if (params != null && params.length > 0) {
					channel = "_" + params[0];
				}
				// A non-empty user ID becomes a subdirectory under the screenshot directory; an
				// empty one saves straight into that directory.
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
	 * <p>
	 * Description: 保存上一张图片到本地
	 * </p>
	 * 
	 * @param context
	 * @param strDid
	 */
	public void saveLastPicture(Context context, String userID, String strDid, String... params) {
		try {
			// Rebuilds the bitmap from the latest YUV frame when one exists. Otherwise the last
			// Bitmap frame from operateBmpData or updateVFrame is used.
			if (m_yuvDatas != null && m_width > 0 && m_height > 0) {
				m_lastBmp = convertBitmap(m_yuvDatas, m_width, m_height);
			}
			if (m_lastBmp != null) {
				String channel = "";
				if (params != null && params.length > 0) {
					channel = "_" + params[0];
				}
				if (!Tools.isEmpty(userID)) {
					userID = userID + "/";
				}
				PublicFunction.createPath(ConstantsCore.SCREENSHOT_DIR + userID);
				PublicFunction.saveImageToGallery(context, m_lastBmp, ConstantsCore.SCREENSHOT_DIR + userID, strDid + channel + ".jpg", true);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	/**
	 * 
	 * <p>
	 * Description: 保存当前画面到指定路径
	 * </p>
	 * 
	 * @param context
	 * @param strPath
	 * @param fileName
	 * @return
	 */
	public boolean saveCutPicture(Context context, String strPath, String fileName) {
		boolean result = false;
		try {
			// Unlike the overload that takes a user ID, this only checks that YUV data exists
			// before converting, not the frame size. Any exception is logged and the method
			// returns false.
			if (m_yuvDatas != null) {
				m_lastBmp = convertBitmap(m_yuvDatas, m_width, m_height);
			}

			if (m_lastBmp == null) {
				result = false;
			} else {
				result = PublicFunction.saveImageToGallery(context, m_lastBmp, strPath, fileName, true);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * <p>
	 * Description: 获取上一帧的BMP图片（有YUV数据时重新转换）
	 * </p>
	 * 
	 * @return
	 */
	public Bitmap getLastBmpToYuv() {
		if (m_yuvDatas != null) {
			m_lastBmp = convertBitmap(m_yuvDatas, m_width, m_height);
		}
		return m_lastBmp;
	}

	/**
	 * 截屏功能
	 * 
	 * @param fileName
	 * @return
	 */
	public boolean saveCutPicture(Context context, String fileName) {
		boolean result = false;
		try {
			if (m_yuvDatas != null) {
				m_lastBmp = convertBitmap(m_yuvDatas, m_width, m_height);
			}

			if (m_lastBmp == null) {
				result = false;
			} else {
				// The target directory is derived from DID, so this must run before clearDraw sets
				// DID to null.
				String path = Utils.getImageOrVideoPath(context, "Image", DID);
				PublicFunction.createPath(path);
				result = PublicFunction.saveImageToGallery(context, m_lastBmp, path, fileName, true);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return result;
	}
	// 更新当前帧的图片
	public void updateVFrame(Bitmap bmp, Boolean inBoolean) {
		m_lastBmp = bmp;
	}

	/**
	 * Resets the frame state so the view stops showing the current stream. Setting mchannel to -1
	 * makes both update callbacks drop every frame until a channel and DID are set again.
	 */
	public void clearDraw(boolean... params) {
		mchannel = -1;
		setDID(null);
		m_lastBmp = null;
		m_yuvDatas = null;
		m_width = 0;
		m_height = 0;
		this.bIsDisplayFinished = true;

		boolean isOnlyClear = false;
		if (params != null && params.length > 0) {
			isOnlyClear = params[0];
		}

		// The optional flag is passed to the renderer unchanged; with no argument it defaults to
		// false.
		mRenderer.clearRenderer(isOnlyClear);
	}

	public void setPlayback(boolean isPlayback) {
		this.isPlayback = isPlayback;
	}

	public boolean isPlayback() {
		return isPlayback;
	}

	public void setStreamFlag(boolean flag) {
		this.isStreamFlag = flag;
	}

	public boolean isStreamFlag() {
		return isStreamFlag;
	}
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// With zoom enabled, pinch handling runs first, then the parent view's handler. The
		// gesture detector only sees the event when the parent returns false.
		if (this.support_zoom) {
			onZoom(event);
			if (!super.onTouchEvent(event)) {
				if (mGestureDetector != null) {
					mGestureDetector.setOnZoomInListener(zoomInListener);
					mGestureDetector.onTouchEvent(event);
				}
			}
		} else {
			if (mGestureDetector != null) {
				mGestureDetector.setOnZoomInListener(zoomInListener);
				mGestureDetector.onTouchEvent(event);
			}
		}
		// Always consumes the event, so the view keeps receiving the move and up events of a
		// gesture it started.
		return true;
	}

	int count = 0;
	
	/**
	 * 
	 * 				手势监听，Monitor与父类对于手势的操作会不一样
	 * 
	 */
	public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Outside full screen a tap changes nothing. In full screen each control view is
			// toggled on its own between GONE and VISIBLE, so views that start in different states
			// stay opposite.
			if (isFullScreen) {
				for (View v : viewsList) {
					int visib = v.getVisibility();
					if (visib == View.GONE) {
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			// Pans by a fixed 0.04 per scroll event until isBorder reports the picture edge. From
			// then on a long enough drag is sent as a PTZ move instead.
			float m_rate = mRenderer.m_rate;

			float m_transX = mRenderer.m_transX;
			float m_transY = mRenderer.m_transY;

			// Drags of 5 pixels or less per event are ignored, which filters out finger jitter.
			if (distanceX > 5) { // 向左滑
				if (isBorder(BORDER_LEFT, m_transX, m_rate)) {
					if (distanceX > 20) {
						if (!isDistan) {
							isDistan = true;
							// The command duration comes from the drag speed: distanceX 40 gives
							// 40 / 8 = 5, sent as "5". isDistan limits this to one command per
							// gesture until it is cleared on ACTION_UP.
							int lasttime = Math.abs((int) (distanceX / 8));
							ptzOperate(String.valueOf(mchannel), "right", String.valueOf(lasttime));
						}
					}
				} else {
					mRenderer.m_transX += 0.04f;
				}

			} else if (distanceX < -5) {// 向右滑
				if (isBorder(BORDER_RIGHT, m_transX, m_rate)) {
					if (distanceX < -20) {
						if (!isDistan) {
							isDistan = true;
							int lasttime = Math.abs((int) (distanceX / 8));
							ptzOperate(String.valueOf(mchannel), "left", String.valueOf(lasttime));
						}
					}
				} else {
					mRenderer.m_transX -= 0.04f;
				}
			}

			// Vertical panning is checked on its own, so one diagonal drag can pan or send
			// commands on both axes. The vertical command threshold is 10 pixels, against 20 for
			// horizontal.
			if (distanceY > 5) {
				if (isBorder(BORDER_DOWN, m_transY, m_rate)) {
					if (distanceY > 10) {
						if (!isDistan) {
							isDistan = true;
							int lasttime = Math.abs((int) (distanceY / 8));
							ptzOperate(String.valueOf(mchannel), "up", String.valueOf(lasttime));
						}
					}

				} else {
					mRenderer.m_transY += 0.04f;
				}

			} else if (distanceY < -5) {
				if (isBorder(BORDER_UP, m_transY, m_rate)) {
					if (distanceY < -10) {
						if (!isDistan) {
							isDistan = true;
							int lasttime = Math.abs((int) (distanceY / 8));
							ptzOperate(String.valueOf(mchannel), "down", String.valueOf(lasttime));
						}
					}

				} else {
					mRenderer.m_transY -= 0.04f;
				}
			}

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		// Compares the translation, scaled by 80, with the zoom rate. With m_rate 10, m_transX
		// 0.125 gives 10 ≥ 10, so the left border is reached. At m_rate 0 any translation at or
		// beyond zero counts as a border, which makes an unzoomed drag go straight to PTZ.
		private boolean isBorder(int type, float src, float dest) {
			boolean flag = false;

			float param = src * 80;

			switch (type) {
			case BORDER_UP:
				if (param <= -dest) {
					flag = true;
				}
				break;

			case BORDER_DOWN:
				if (param >= dest) {
					flag = true;
				}
				break;

			case BORDER_LEFT:
				if (param >= dest) {
					flag = true;
				}
				break;

			case BORDER_RIGHT:
				if (param <= -dest) {
					flag = true;
				}
				break;

			}
			return flag;
		}

	};

	/**
	 * The gesture detector calls this for zoom gestures. It switches the inherited touch mode to
	 * ZOOM and passes the event to the parent view's handler.
	 */
	private GestureDetector.OnZoomInListener zoomInListener = new GestureDetector.OnZoomInListener() {
		@Override
		public void onZoom(MotionEvent event) {
			if (support_zoom) {
				mode = ECGLPlaneSurfaceView.MODE.ZOOM;
				touchSuper(event);
			}
		}

	};

	/**
	 * 直接调用父类的onTouchEvent，供缩放监听调用
	 * 
	 * @param event
	 */
	public void touchSuper(MotionEvent event) {
		super.onTouchEvent(event);
	}

	/**
	 * Finger distance seen on the last two-pointer event, used to find how much the pinch changed.
	 */
	private float mPreviousDistance = 0.0f;
	/**
	 * 
	 * <p>
	 * Description: 多点触摸执行缩放操作
	 * </p>
	 * 
	 * @param e
	 */
	private void onZoom(MotionEvent e) {
		// Handles two-pointer events only. Every ACTION_UP, even with one finger, clears isDistan
		// so the next drag can send a new PTZ command.
		int nCnt = e.getPointerCount();
		float mNowDistance = 0.0f;
		if (nCnt == 2) {
			switch (e.getAction()) {
			case MotionEvent.ACTION_MOVE:

				int xLen = Math.abs((((int) e.getX(0)) - ((int) e.getX(1))));
				int yLen = Math.abs((((int) e.getY(0)) - ((int) e.getY(1))));
				// Pinch size is the straight-line distance between the two pointers in whole
				// pixels: a gap of 30 by 40 gives 50.
				mNowDistance = (float) Math.sqrt(xLen * xLen + yLen * yLen);
				float temp = mNowDistance - mPreviousDistance;
				// 缩放
				if (temp > 10) {
					mRenderer.m_rate += 1.0f;// scale
					if (mRenderer.m_rate >= 50f) {
						mRenderer.m_rate = 50f;
					}
				} else if (temp < -10) {
					float m_rate = mRenderer.m_rate;
					mRenderer.m_rate -= 1.0f;
					if (m_rate <= 0) {
						mRenderer.m_rate = 0f;
					}

					// When zooming out, an offset now outside ±rate/80 is pulled back by 0.04 per
					// event, so the picture moves back inside the smaller allowed range.
					float m_transX = mRenderer.m_transX;
					if ((80 * m_transX) > m_rate) {
						mRenderer.m_transX -= 0.04f;
					} else if ((80 * m_transX) < -m_rate) {
						mRenderer.m_transX += 0.04f;
					}

					float m_transY = mRenderer.m_transY;
					if ((80 * m_transY) > m_rate) {
						mRenderer.m_transY -= 0.04f;
					} else if ((80 * m_transY) < -m_rate) {
						mRenderer.m_transY += 0.04f;
					}
					Log.i(TAG, "m_transX=" + m_transX + ",m_transY=" + m_transY + ",m_rate=" + m_rate);

				}

			}
			// Updated on every two-pointer event, so each comparison is made against the previous
			// event, not against the start of the pinch.
			mPreviousDistance = mNowDistance;

		}

		switch (e.getAction()) {
		case MotionEvent.ACTION_UP:
			isDistan = false;
			break;
		}
	}
	
	/**
	 * Set once a drag has sent a PTZ command, so that gesture sends no more; cleared in onZoom on
	 * ACTION_UP.
	 */
	private boolean isDistan = false;

	@Override
	public void updateMoreVFrame(String did, int channel, Bitmap bmp) {
		// Frames are accepted only when the sender's device ID matches DID (ignoring case) and the
		// channel matches mchannel. During playback with the stream flag set they are dropped.
		if (this.DID != null && mchannel >= 0 && this.DID.equalsIgnoreCase(did) && mchannel == channel) {
			if (isPlayback && isStreamFlag) {
				// do nothing
			} else {
				operateBmpData(bmp);
			}
		}
	}
	
	@Override
	public void updateMoreAudio(String did, int channel, byte[] audioBuff, int audioSize) {
	}
	
	@Override
	public void updateMoreYUVFrame(String did, int channel, byte[] yuvDatas, int width, int height) {
		if (this.DID != null && mchannel >= 0 && this.DID.equalsIgnoreCase(did) && mchannel == channel) {
			if (isPlayback && isStreamFlag) {
				// do nothing
			} else {
				operateYUVData(yuvDatas, width, height);
			}
		}
	}
	
	@Override
	public void updateMoreDataAVInfo(String did, int channel, byte[] datas, int nAVDataSize, int iAVflag, int bmpWidth, int bmpHeight,
			int fps) {
	}

	@Override
	public void updateMoreDataAVInfoDate(String did, int channel, int in_iMsec, byte cPositionId, int codeRate) {
	}

	@Override
	public void updateAVInfo(String did, int channel, int codeInfo, int errCode, String strInfo) {

	}

	/**
	 * <p>
	 * Description:界面数据操作(BMP数据)
	 * </p>
	 */
	public void operateBmpData(Bitmap bitmap) {

		if (bitmap != null) {
			m_lastBmp = bitmap;// 保存上一张图片引用
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			
			// The renderer is initialised on the first frame after clearDraw or when the size
			// changes. For example, a 1280x720 stream switching to 640x360 triggers it, while
			// equal-sized frames skip it.
			if (bIsDisplayFinished || (m_width != width || m_height != height)) {
				m_width = width;
				m_height = height;
				bIsDisplayFinished = false;
				// 1: BMP模式
				mRenderer.init(1, width, height);
			}

			try {
				setNewBitmap(bitmap);
				System.gc();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * <p>
	 * Description:界面数据操作(YUV数据)
	 * </p>
	 */
	public void operateYUVData(byte[] yuvDatas, int width, int height) {
		// Empty or zero-sized YUV frames are dropped before any state changes.
		if (yuvDatas != null && width != 0 && height != 0) {
			if (bIsDisplayFinished || (m_width != width || m_height != height)) {
				m_width = width;
				m_height = height;
				bIsDisplayFinished = false;

				// 2: YUV模式
				mRenderer.init(2, width, height);
			}

			try {
				// The frame is kept before it is drawn, so a screenshot taken right after shows
				// this frame.
				m_yuvDatas = yuvDatas;
				setNewYuvData(m_yuvDatas, width, height);
				System.gc();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * <p>
	 * Description: 是否放大了显示
	 * </p>
	 * 
	 * @return
	 */
	public boolean isEnlarge() {
		// Any positive zoom rate counts as enlarged; a rate of 0 is the unzoomed picture.
		return mRenderer.m_rate > 0 ? true : false;
	}

	public void updateScreenOrientation(Boolean fgFullScreen, int dimenId) {
		vSetWindow(fgFullScreen, dimenId);
	}
	
	/**
	 * 设置播放区域适配屏幕
	 * @param fgFullScreen
	 * @param dimenId
	 */
	private void vSetWindow(Boolean fgFullScreen, int dimenId) {

		// Re-reads the metrics from resources, so the size reflects the current orientation rather
		// than the value stored in the constructor.
		dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;// 手机屏幕宽
		screenHeight = dm.heightPixels;// 手机屏幕高
		Log.e("my", "xWidth:" + screenWidth + " xHeight:" + screenHeight);

		if (!fgFullScreen) {// 非全屏显示

			// Integer fixed-point aspect check scaled by 1024. A 1920x1080 screen gives 1820,
			// which exceeds 1365 (4:3), so the width fills the parent. A portrait 1080x1920 gives
			// 576, so the height comes from the dimension resource dimenId.
			int rate = screenWidth * 1024 / screenHeight;
			int maxRate = 1024 * 4 / 3;
			if (rate > maxRate) { // > 4 / 3
				screenWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
			} else { // <= 4 / 3
				screenHeight = (int) getResources().getDimension(dimenId);// 获取尺寸（纯数字）资源
			}
		}

		// 重新设置视图大小
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		layoutParams.width = screenWidth;
		layoutParams.height = screenHeight;
		setLayoutParams(layoutParams);
	}

	/**
	 * Reused command object: each PTZ call fills it again before it is passed to player.
	 */
	private ECEntity.Player m_player = new ECEntity.Player();

	/**
	 * <p>
	 * Description:PTZ控制接口
	 * </p>
	 * 
	 * @param channel
	 * @param direction
	 * @param param
	 */
	private void ptzOperate(String channel, String direction, String param) {

		// Drag-to-PTZ does nothing unless the device has reported PTZ support through setPTZCap.
		if (isPTZCap) {
			m_player.ptzControl(channel, direction, "5", param, "start");
			player(320, m_player);
		}
	}
	
	protected Bitmap convertBitmap(byte[] yuvDatas, int width, int height) {
		Bitmap bitmap = null;
		// RGB565 uses 2 bytes per pixel, so a 640x480 frame needs 640 * 480 * 2 = 614400 bytes.
		// The native call fills this buffer and its bytes are copied into a new bitmap.
		int nBufferSize = width * height * 2;
		try {
			byte[] out_bmp565 = new byte[nBufferSize];
			FfmpegIF.changeYUV2RGB565(yuvDatas, out_bmp565, width, height);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			ByteBuffer bmp565Buf = ByteBuffer.wrap(out_bmp565);
			bitmap.copyPixelsFromBuffer(bmp565Buf);
		} catch (Exception e) {
			Log.e("BaseMonitor", e.getMessage(), e);
		}
		// Returns null if conversion or bitmap creation throws; callers check for null before
		// saving.
		return bitmap;

	}

	/**
	 * <p>
	 * Description: 是否支持PTZ控制
	 * </p>
	 * 
	 * @return
	 */
	public boolean isPTZCap() {
		return isPTZCap;
	}

	public void setPTZCap(boolean isPTZCap) {
		this.isPTZCap = isPTZCap;
	}

	/**
	 * <p>
	 * Description:上一张图片
	 * </p>
	 * 
	 * @return
	 */
	public Bitmap getLastBmp() {
		return this.m_lastBmp;
	}

	public void setLastBmp(Bitmap lastBmp) {
		this.m_lastBmp = lastBmp;
	}

	public byte[] getLastYuv() {
		return this.m_yuvDatas;
	}

	public void setLastYuv(byte[] yuv) {
		this.m_yuvDatas = yuv;
	}

}
