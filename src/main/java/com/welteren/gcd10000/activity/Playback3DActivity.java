/*
 * Replaces the parent's monitor with a Monitor3D and keeps its order of work: setUpMonitor
 * registers it for the channel's frames, changeChannel moves that registration, playback forwards
 * each request code with the shared entity, and releaseMonitor undoes both registrations.
 */
package com.welteren.gcd10000.activity;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.device.custom.Monitor3D;
import com.welteren.gcd10000.core.global.DevicesManage;

/**
 * Playback of a fisheye (type Q) camera's recordings: PlaybackActivity's job on a Monitor3D.
 */
public class Playback3DActivity extends PlaybackActivity {
	private Monitor3D m_monitor;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_device_playback_3d;
	}

	@Override
	protected void setUpMonitor() {
		// The parent's own monitor field is never set here, which holds up only because all four
		// parent methods that use it are overridden in this class.
		m_monitor = (Monitor3D) findViewById(R.id.monitor_view);
		m_monitor.setDID(DID);
		m_monitor.setMchannel(channel);
		m_monitor.setPlayback(true);
		m_monitor.setReceiver(receiver);
		DevicesManage.getInstance().regAVListener(DID, channel, m_monitor);
	}

	@Override
	protected void changeChannel(int ch) {
		DevicesManage.getInstance().unregAVListener(DID, channel, m_monitor);
		channel = ch;
		m_monitor.setMchannel(ch);
		DevicesManage.getInstance().regAVListener(DID, ch, m_monitor);
	}

	@Override
	protected void playback(int code) {
		m_monitor.playback(code, entity);
	}

	@Override
	protected void releaseMonitor() {
		DevicesManage.getInstance().unregAVListener(DID, channel, m_monitor);
		m_monitor.unregister();
	}
}
