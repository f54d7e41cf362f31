/*
 * Fills the LiveViewActivity hooks with a 2D Monitor. It binds the view, sets it up for the DID
 * and channel, and adds the operate and PTZ control fragments with the same arguments. Playback,
 * talk, video and audio recording and snapshot calls go on to the monitor. When the stream opens,
 * it asks the device for its PTZ capability and calls player with code 300. The later RET_PTZ_CAP
 * reply tells the monitor whether PTZ is supported.
 */
package com.welteren.gcd10000.activity;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.device.custom.ECEntity;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.fragment.device.DeviceControlFragment;
import com.welteren.gcd10000.fragment.device.DeviceOperateFragment;

/**
 * Live view of one camera channel. It owns the stream, talk, snapshot and recording state (in
 * LiveViewActivity) that the hosted DeviceOperateFragment reads and writes; DeviceControlFragment
 * holds the PTZ controls.
 */
public class DeviceInfoActivity extends LiveViewActivity {
	public Monitor m_monitor;

	protected int getLayoutId() {
		return R.layout.activity_device_info;
	}

	@Override
	protected GLSurfaceView findMonitor() {
		m_monitor = (Monitor) findViewById(R.id.monitor_view);
		return m_monitor;
	}

	@Override
	protected void setUpMonitor() {
		// The full-screen operate bar joins the monitor's viewsList before the DID and channel are
		// set.
		m_monitor.viewsList.add(ll_full_screen_operate);
		m_monitor.setDID(DID);
		m_monitor.setMchannel(Integer.parseInt(channel));
		m_monitor.setPassword(password);
		m_monitor.setReceiver(receiver);
	}

	@Override
	protected void addFragments() {
		// Both fragments get the same Bundle from fragmentArgs, so each receives the same device
		// arguments.
		Bundle args = fragmentArgs();
		Fragment operate = new DeviceOperateFragment();
		operate.setArguments(args);
		Fragment control = new DeviceControlFragment();
		control.setArguments(args);
		getSupportFragmentManager().beginTransaction().add(R.id.rl_frag_container, operate)
				.add(R.id.ll_monitor_footer, control).commit();
	}

	@Override
	protected void onStreamOpened() {
		// The capability query goes out before playback is started. Its answer comes back later
		// through onOtherReply.
		entity.ptzCap(channel);
		m_monitor.player(300, entity);
	}

	@Override
	protected void onOtherReply(String action, Intent intent) {
		if ("com.welteren.gcd10000.RET_PTZ_CAP".equals(action)) {
			// Only the exact text "true" enables PTZ; a missing ptzSupport extra counts as false.
			m_monitor.setPTZCap("true".equals(intent.getStringExtra("ptzSupport")));
		}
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
	protected void recordSound(ECEntity.Record record) {
		m_monitor.recordAudio(record);
	}

	@Override
	protected void recordStop() {
		m_monitor.recordStop();
	}

	@Override
	protected boolean saveCutPicture(String fileName) {
		// This monitor picks its own folder; the 3D screen passes the device's Image path instead.
		return m_monitor.saveCutPicture(this, fileName);
	}

	@Override
	protected void saveLastPicture(String userId) {
		m_monitor.saveLastPicture(this, userId, DID);
	}

	@Override
	protected void unregisterMonitor() {
		m_monitor.unregister();
	}

	/** Full screen also lets a tap on the monitor show the buttons. */
	@Override
	protected void setFullScreen(boolean full) {
		// The monitor's flag is set before the base class switches the layout.
		m_monitor.isFullScreen = full;
		super.setFullScreen(full);
	}
}
