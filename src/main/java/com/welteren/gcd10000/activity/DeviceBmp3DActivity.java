package com.welteren.gcd10000.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.welteren.egl.ECGL2Jni;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.device.custom.Monitor3D;

/**
 * Shows a fisheye camera's saved snapshot (extra "path") on the fisheye renderer, with the same
 * display model buttons as the live view.
 */
public class DeviceBmp3DActivity extends BaseActivity implements View.OnClickListener {
	private Monitor3D m_monitor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_bmp_3d);
		initTitleView();
		String name = getIntent().getStringExtra("name");
		if (name != null) {
			tv_page_title.setText(name);
		}
		m_monitor = (Monitor3D) findViewById(R.id.monitor_view);
		m_monitor.setDID(getIntent().getStringExtra("DID"));
		listenModelButtons(this, this);
		Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
		if (bitmap != null) {
			m_monitor.setNewBitmap(bitmap);
		}
	}

	@Override
	public void onClick(View v) {
		changeModel(m_monitor, v.getId());
	}

	/** The display model buttons of a fisheye screen (this one and DeviceInfo3DActivity) go to listener. */
	static void listenModelButtons(Activity screen, View.OnClickListener listener) {
		for (int id : new int[] { R.id.iv_model_circle, R.id.iv_model_rectangle, R.id.iv_model_degree_full,
				R.id.iv_model_degree_line }) {
			screen.findViewById(id).setOnClickListener(listener);
		}
	}

	/** Switches the monitor's display model for a model button; false for other views. */
	static boolean changeModel(Monitor3D monitor, int id) {
		if (id == R.id.iv_model_circle) {
			monitor.changeModel3D(ECGL2Jni.MODEL_TYPE_MODEL.MODEL_TYPE_MODEL_BOWL);
		} else if (id == R.id.iv_model_rectangle) {
			monitor.changeModel3D(ECGL2Jni.MODEL_TYPE_MODEL.MODEL_TYPE_MODEL_NORMAL);
		} else if (id == R.id.iv_model_degree_full) {
			monitor.changeModelDegree3D(ECGL2Jni.MODEL_TYPE_DEGREE.MODE_TYPE_DEGREE_360);
		} else if (id == R.id.iv_model_degree_line) {
			monitor.changeModelDegree3D(ECGL2Jni.MODEL_TYPE_DEGREE.MODE_TYPE_DEGREE_180);
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_monitor.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_monitor.onResume();
	}
}
