/*
 * Shows a GL view with three model buttons. A background thread gives the view a bitmap every
 * second, picked from the current model type. Button clicks switch the highlighted button and send
 * either a degree change or a model change to the view.
 */
package com.welteren.egl.test.Activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welteren.egl.BmpOper;
import com.welteren.egl.ECGL2Jni;
import com.welteren.egl.ECGLSurfaceView;
import com.welteren.egl.R;

public class FillTriangleActivity extends Activity implements View.OnClickListener{

    ECGLSurfaceView mGLView;

    Button btnNormalModel,btnBowlModel,btnDegree180Model;
    Bitmap bitmapDegree_360;
    Bitmap bitmapDegree_180;
    int iModelType = 1;
    Thread mBitmapThread;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Both bitmaps are decoded once and reused on every tick of the thread.
        bitmapDegree_360 = BmpOper.getBmpFromRaw(FillTriangleActivity.this,R.raw.eyes);
        bitmapDegree_180 = BmpOper.getBmpFromRaw(FillTriangleActivity.this,R.raw.earth);
        setContentView(R.layout.activity_monitor);
        mGLView = (ECGLSurfaceView)findViewById(R.id.gl_view);
        btnNormalModel = (Button) findViewById(R.id.btn_normal_model);
        btnBowlModel = (Button) findViewById(R.id.btn_bowl_model);
        btnDegree180Model = (Button)findViewById(R.id.btn_degree_180_model);
        btnNormalModel.setSelected(true);
        btnNormalModel.setOnClickListener(this);
        btnBowlModel.setOnClickListener(this);
        btnDegree180Model.setOnClickListener(this);

        mBitmapThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!Thread.currentThread().isInterrupted())
                {
                    // Any model type other than 1 gets the 360-degree bitmap; type 1 gets the
                    // 180-degree bitmap.
                    if(1 != iModelType)
                    {
                        mGLView.setNewBitmap(bitmapDegree_360);
                    }
                    else
                    {
                        mGLView.setNewBitmap(bitmapDegree_180);
                    }
                    // Catching InterruptedException clears the interrupt flag, so the return is
                    // needed. Without it the loop condition would stay false and the thread would
                    // never end.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
        mBitmapThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
    }

    @Override
    protected void onDestroy() {
        // The thread is interrupted first, so it stops passing bitmaps to a view that is being
        // destroyed.
        mBitmapThread.interrupt();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each button compares itself to the clicked id, so only the clicked button stays
        // selected.
        btnNormalModel.setSelected(id == R.id.btn_normal_model);
        btnBowlModel.setSelected(id == R.id.btn_bowl_model);
        btnDegree180Model.setSelected(id == R.id.btn_degree_180_model);
        // The 180-degree button changes only the degree and leaves iModelType alone. Any other id
        // counts as normal unless it is the bowl button, and the new type also changes which
        // bitmap the thread sends.
        if (id == R.id.btn_degree_180_model) {
            mGLView.changeModelDegree(ECGL2Jni.MODEL_TYPE_DEGREE.MODE_TYPE_DEGREE_180);
        } else {
            iModelType = id == R.id.btn_bowl_model ? ECGL2Jni.MODEL_TYPE_MODEL.MODEL_TYPE_MODEL_BOWL
                    : ECGL2Jni.MODEL_TYPE_MODEL.MODEL_TYPE_MODEL_NORMAL;
            mGLView.setiModelType(iModelType);
            mGLView.changeModel(iModelType);
        }
    }
}
