/*
 * GLSurfaceView that drives ECVideoRender on an OpenGL ES 2.0 context and turns touch input into
 * renderer calls. Each touch goes first to the OnTouchListener, which feeds a GestureDetector
 * whose callbacks forward taps, scrolls, flings and double taps; because that listener returns
 * false, onTouchEvent then handles two-finger zoom and finger-up. Frames arrive as bitmaps or YUV
 * buffers, and the first frame switches off rotate-enlarge and auto PTZ once. Model type, degree,
 * erect mode and zoom rate settings are stored and read through the renderer.
 */
package com.welteren.egl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

public class ECGLSurfaceView extends GLSurfaceView implements View.OnTouchListener , GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener ,IAVListener {
	/**
	 * Static, so it holds the context of the last instance built by a constructor that sets it;
	 * the four-argument constructor leaves it unchanged.
	 */
	static Context mContext;
	private static String TAG = "ECGLSurfaceView";
	
	// 手势识别相关
	private GestureDetector detector = null;
    /**
     * True until the first bitmap or YUV frame arrives, so the one-time setup in setNewBitmap and
     * setNewYuvData runs once per view.
     */
    private boolean isInitLoad = true;
	
	public String DID;
	public int mchannel;
	public String password;
	
	private float mDegree = 0; // 角度
	/**
	 * Finger spacing from the last two-pointer event, handed to onZoom alongside the new spacing.
	 */
	private float mPreviousDistance = 0;
	
	
	ECVideoRender mRenderer;
	Bitmap bitmapDegree_180;
	
	public void setDID(String dID) {
		DID = dID;
	}
	
	public void setMchannel(int mchannel) {
		this.mchannel = mchannel;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	public ECGLSurfaceView(Context context, boolean translucent, int depth,
			int stencil) {
		super(context);

		// Create an OpenGL ES 2.0 context.
		setEGLContextClientVersion(2);

		init(translucent, depth, stencil);
	}

	public ECGLSurfaceView(Context context) {
		super(context);
		
		mContext = context;
		
		// Create an OpenGL ES 2.0 context.
		setEGLContextClientVersion(2);
		
		// init replaces this detector with one built from getContext(), so the one init creates is
		// the one in use.
		detector = new GestureDetector(mContext, this);
		
		init(false, 0, 0);
		
	}
	
	public ECGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		
		// Create an OpenGL ES 2.0 context.
		setEGLContextClientVersion(2);
		
		detector = new GestureDetector(mContext, this);
		
		init(false, 0, 0);
	}

	public void setNewBitmap(Bitmap bitmap){
        // The first frame turns off rotate-enlarge and auto PTZ with the given wait times before
        // it is handed over; later frames skip this.
        if(isInitLoad){
            isInitLoad = false;
            mRenderer.setRotateEnlarge(false,3);
            mRenderer.setAutoPtz(false,5);
        }
	    mRenderer.renderBmp(bitmap);
	}
	
	public void setNewYuvData(byte[] yuv, int width, int height){
        if(isInitLoad){
            isInitLoad = false;
            mRenderer.setRotateEnlarge(false,3);
            mRenderer.setAutoPtz(false,5);
        }
	    mRenderer.renderYuv(yuv, width, height);
	}
	
	// 按给定角度旋转图像
    public static Bitmap postRotateBitamp(Bitmap bmp, float degree) {
            int bmpWidth = bmp.getWidth();
            int bmpHeight = bmp.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // Passing the rotation matrix makes createBitmap return a new bitmap sized to the
            // rotated bounds, e.g. 640x480 turned by 90 becomes 480x640; filtering smooths angles
            // that are not right angles.
            Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
            return resizeBmp;    
    }
	
	private void init(boolean translucent, int depth, int stencil) {
		
		
		mRenderer = new ECVideoRender();
		// GLSurfaceView allows setRenderer only once per view, so init must run only once per
		// instance.
		setRenderer(mRenderer);

		detector = new GestureDetector(getContext(), this);
		// The view listens to itself: onTouch feeds the detector and returns false, so
		// onTouchEvent still runs for the same event.
		this.setOnTouchListener(this);
		setLongClickable(true);
		detector.setIsLongpressEnabled(true);
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}
	
	public boolean onTouchEvent(MotionEvent e) {
	 
		    int nCnt = e.getPointerCount();  
		      
		    float fxPos1 = e.getX();  
		    float fyPos1 = e.getY();  
		      
		    float fxPos2 = 0;  
		    float fyPos2 = 0;  
		  
		    float mNowDistance = 0;  
		      
		    // Only exactly two pointers count as a pinch; e.g. fingers at (100,200) and (400,600)
		    // give temX=300, temY=400 and a spacing of 500.
		    if( nCnt == 2 )  
		    {  
		      
		    switch( e.getAction() )  
		    {  
		    case MotionEvent.ACTION_MOVE:  
		    	fxPos1 = e.getX(0);  
		    	fyPos1 = e.getY(0);  
		    	
		    	fxPos2 = e.getX(1);  
		    	fyPos2 = e.getY(1);  
		    	
		    	int temX = Math.abs((int)e.getX(0)-(int)e.getX(1));
		    	int temY = Math.abs((int)e.getY(0)-(int)e.getY(1));

		    	
		    	mNowDistance = (float) Math.sqrt(temX * temX + temY * temY);

		        mRenderer.onZoom(fxPos1, fyPos1, fxPos2, fyPos2, mNowDistance, mPreviousDistance);

		        requestRender();
		    	break;
		    }  
		    
		    // Stored for every two-pointer event; on any action other than ACTION_MOVE this stores
		    // 0, so the next move starts from 0.
		    mPreviousDistance = mNowDistance;
		    }  
		    	// ACTION_UP arrives only when the last finger lifts, so onUp runs once per gesture
		    	// end.
		    	int touchAction = e.getAction();
				switch (touchAction) {
		      case MotionEvent.ACTION_UP: {
		    	mRenderer.onUp();
		        break;
		      }
		        
		      default:
		        break;
		    }
	     
		return super.onTouchEvent(e);  
	}
	
    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
       
    }

    
    // 短按
    public boolean onSingleTapUp(MotionEvent e) {
        mRenderer.onSingleTapUp();
        
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        mRenderer.onScroll(e1.getX(),e1.getY(),e2.getX(),e2.getY(),distanceX, distanceY);
         
        return false;
    }

    public void onLongPress(MotionEvent e) {
        
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mRenderer.onFling(e1,e2, velocityX, velocityY);
        
        return false;
    }
    
    // 双击
    public boolean onDoubleTap(MotionEvent e) {
        mRenderer.onDoubleTap(e.getX(), e.getY());
        
        return false;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        
        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        
        return false;
    }

    
    /**
     * The detector's result is ignored and false is returned so the event goes on to onTouchEvent.
     */
    public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);    
        return false;
    }
    
    /**
     * Each model change is followed by requestRender so the new setting is drawn.
     */
    public void changeModelDegree(int iModelDegree)
    {
	mRenderer.changeModelDegree(iModelDegree);
	requestRender();
    }
    
    public void changeModelErect(int iModelErect)
    {
	mRenderer.changeModelErect(iModelErect);
	requestRender();
    }
    
    public void changeModel(int iModelType)
    {
	mRenderer.changeModel(iModelType);
	requestRender();
    }

	@Override
	public void onRequestRender() {
		requestRender();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		mRenderer.onDestroyed();
	}
	
	public void setAutoPtz(boolean isAutoPtz, int waitTime)
    {
	mRenderer.setAutoPtz(isAutoPtz,waitTime);
    }

	/**
	 * @param degree
	 *            the mDegree to set
	 */
	public void setDegree(float degree) {
		this.mDegree = degree;
	}
	
	// model type
	public int getiModelType() {
				return mRenderer.getiModelType();
	}

	public void setiModelType(int iModelType) {
				mRenderer.setiModelType(iModelType);
	}
	// model degree
	public int getiModelDegree() {
				return mRenderer.getiModelDegree();
	}
	
	public void setiModelDegree(int iModelDegree) {
				mRenderer.setiModelDegree(iModelDegree);
	}
	
	// model erect
	public int getiModelErect() {
				return mRenderer.getiModelErect();
	}
	
	public void setiModelErect(int iModelErect) {
				mRenderer.setiModelErect(iModelErect);
	}
	
	// ratio
	public float getfRate() {
				return mRenderer.getfRate();
	}
	
	public void setfRate(float fRate) {
				mRenderer.setfRate(fRate);
	}
	
	public float getfRateMax() {
				return mRenderer.getfRateMax();
	}
	
	public void setfRateMax(float fRateMax) {
				mRenderer.setfRateMax(fRateMax);
	}
	
	public float getfRateMin() {
				return mRenderer.getfRateMin();
	}
	
	public void setfRateMin(float fRateMin) {
				mRenderer.setfRateMin(fRateMin);
	}
	
}
