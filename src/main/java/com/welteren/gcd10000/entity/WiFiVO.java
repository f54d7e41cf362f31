package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * A Wi-Fi network and the password the user gave for it, a row of t_wifi.
 */
public class WiFiVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String ssid;
	private String pwd;

	private WiFiVO() {
	}

	public WiFiVO(String ssid) {
		this.ssid = ssid;
	}

	public WiFiVO(String ssid, String pwd) {
		this.ssid = ssid;
		this.pwd = pwd;
	}

	public String getSsid() {
		return ssid;
	}

	public String getPwd() {
		return pwd;
	}
}
