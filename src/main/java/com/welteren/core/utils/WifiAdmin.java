/*
 * Wraps the system WifiManager, taken through the application context. Scan results and saved
 * networks come back as an empty list rather than null. A saved network is joined by its index in
 * getConfiguration(). A new network is built by createWifiInfo and then passed to addNetwork,
 * which adds and enables it. SSIDs are stored and compared in the quoted form the platform uses.
 * Security is coded as 1 open, 2 WEP and 3 WPA throughout.
 */
package com.welteren.core.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone Wi-Fi operations the device screens use: scan, list, join and leave networks.
 * Security types: 1 open, 2 WEP, 3 WPA/WPA2.
 */
public class WifiAdmin {

	private final WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public WifiManager getWifiManager() {
		return mWifiManager;
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	public List<ScanResult> getWifiList() {
		List<ScanResult> list = mWifiManager.getScanResults();
		// getScanResults can return null; callers get an empty list instead, so they can loop
		// without a check.
		return list == null ? new ArrayList<ScanResult>() : list;
	}

	public List<WifiConfiguration> getConfiguration() {
		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
		return list == null ? new ArrayList<WifiConfiguration>() : list;
	}

	/**
	 * WifiManager.WIFI_STATE_* of the phone's Wi-Fi.
	 */
	public int checkState() {
		return mWifiManager.getWifiState();
	}

	public WifiInfo getWifiInfo() {
		return mWifiManager.getConnectionInfo();
	}

	/**
	 * Joins the saved network at index of getConfiguration().
	 */
	public void connectConfiguration(int index) {
		List<WifiConfiguration> configs = getConfiguration();
		// The saved list is read again on each call. An index outside it does nothing.
		if (index >= 0 && index < configs.size()) {
			mWifiManager.enableNetwork(configs.get(index).networkId, true);
		}
	}

	public void addNetwork(WifiConfiguration wcg) {
		int netId = mWifiManager.addNetwork(wcg);
		// enableNetwork with true disables the other saved networks, so the phone tries this one
		// in their place.
		mWifiManager.enableNetwork(netId, true);
	}

	public void disconnectWifi(int networkId) {
		// The network is disabled first so that the disconnect does not end in the phone rejoining
		// it.
		mWifiManager.disableNetwork(networkId);
		mWifiManager.disconnect();
	}

	/**
	 * The saved configuration of the SSID, or null.
	 */
	public WifiConfiguration isExsits(String ssid) {
		for (WifiConfiguration config : getConfiguration()) {
			// Saved SSIDs keep their quotes, so the plain name is wrapped before comparing: MyCam
			// matches a saved "MyCam".
			if (("\"" + ssid + "\"").equals(config.SSID)) {
				return config;
			}
		}
		return null;
	}

	public int getEncryptionMethod(ScanResult scanResult) {
		String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities;
		// WPA is tested before WEP, so capabilities listing both give 3. Null or empty
		// capabilities give 1 (open).
		if (capabilities.contains("WPA")) {
			return 3;
		}
		if (capabilities.contains("WEP")) {
			return 2;
		}
		return 1;
	}

	public WifiConfiguration createWifi(String ssid, String password, int type) {
		return createWifiInfo(ssid, password, type);
	}

	/**
	 * A new configuration for the SSID with the password and security type (1, 2 or 3).
	 */
	public WifiConfiguration createWifiInfo(String ssid, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		// The SSID, the WEP key and the pre-shared key are wrapped in quotes, which tells the
		// platform they are text rather than hex.
		config.SSID = "\"" + ssid + "\"";
		if (type == 2) {
			config.hiddenSSID = true;
			config.wepKeys[0] = "\"" + password + "\"";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		} else if (type == 3) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.status = WifiConfiguration.Status.ENABLED;
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		return config;
	}
}
