package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * A Wi-Fi network the device sees: its SSID and signal, and whether the user picked it.
 */
public class APListVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String ssid;
	private String signal;
	private boolean selected;

	public APListVO(String ssid, String signal) {
		this.ssid = ssid;
		this.signal = signal;
	}

	public String getSsid() {
		return ssid;
	}

	public String getSignal() {
		return signal;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
