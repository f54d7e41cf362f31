/*
 * Supplies a Monitor3D to the live view steps of LiveViewActivity. findMonitor binds the view and
 * the display-model buttons. setUpMonitor hands the monitor the DID, channel, password and
 * receiver. Playback, talk, recording and snapshot hooks then forward to the monitor. A click on
 * one of the four model buttons switches the fisheye projection; every other click goes to the
 * base class.
 */
package com.welteren.gcd10000.activity;

import android.opengl.GLSurfaceView;
import android.support.v4.app.Fragment;
import android.view.View;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.device.custom.ECEntity;
import com.welteren.gcd10000.core.device.custom.Monitor3D;
import com.welteren.gcd10000.fragment.device.DeviceOperate3DFragment;
import com.welteren.gcd10000.utils.Utils;

/**
 * Live view of a fisheye (type Q) camera on Monitor3D, with buttons for its display models. It
 * owns the stream, talk, snapshot and recording state (in LiveViewActivity) that
 * DeviceOperate3DFragment reads and writes.
 */
public class DeviceInfo3DActivity extends LiveViewActivity {
	public Monitor3D m_monitor;

	protected int getLayoutId() {
		return R.layout.activity_device_info_3d;
	}

	@Override
	protected GLSurfaceView findMonitor() {
		m_monitor = (Monitor3D) findViewById(R.id.monitor_view);
		// This activity becomes the listener of the model buttons, so onClick sees them alongside
		// the base class's own buttons.
		DeviceBmp3DActivity.listenModelButtons(this, this);
		return m_monitor;
	}

	@Override
	protected void setUpMonitor() {
		m_monitor.setDID(DID);
		// channel arrives as text; a value that is not a number throws NumberFormatException here.
		m_monitor.setMchannel(Integer.parseInt(channel));
		m_monitor.setPassword(password);
		m_monitor.setReceiver(receiver);
	}

	@Override
	protected void addFragments() {
		// Only the operate fragment is added; this screen has no PTZ control fragment.
		Fragment operate = new DeviceOperate3DFragment();
		operate.setArguments(fragmentArgs());
		getSupportFragmentManager().beginTransaction().add(R.id.rl_frag_container, operate).commit();
	}

	@Override
	protected int monitorChannel() {
		return m_monitor.mchannel;
	}

	@Override
	protected void player(int code, ECEntity.Player player) {
		m_monitor.player(code, player);
	}

	@Override
	protected void setTalkMode(boolean talk) {
		m_monitor.setMode(talk);
	}

	@Override
	protected void recordFrame(ECEntity.Record record) {
		m_monitor.recordStart(record);
	}

	@Override
	protected void recordStop() {
		m_monitor.recordStop();
	}

	@Override
	protected boolean saveCutPicture(String fileName) {
		// Snapshots go into the device's Image folder from Utils.getImageOrVideoPath. The return
		// value says whether the file was saved.
		return m_monitor.saveCutPicture(this, Utils.getImageOrVideoPath(this, "Image", DID), fileName);
	}

	@Override
	protected void saveLastPicture(String userId) {
		m_monitor.saveLastPicture(this, userId, DID);
	}

	@Override
	protected void unregisterMonitor() {
		m_monitor.unregister();
	}

	@Override
	public void onClick(View v) {
		// changeModel returns false for any view that is not a model button, and such a click
		// passes on to LiveViewActivity.
		if (!DeviceBmp3DActivity.changeModel(m_monitor, v.getId())) {
			super.onClick(v);
		}
	}
}
