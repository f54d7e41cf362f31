/*
 * Stand-in for the NDT SDK's network-info record (the SDK itself is a native library that can't be
 * had). NDT_API.NDT_PPCS_NetworkDetect fills it from the push stand-in's answer.
 */
package com.ndt.ppcs_api;

public class st_NDT_NetInfo {
	/** 1 when the server answered the hello, 0 when not. */
	public int bServerHelloAck;
	String lanIP = "";
	String wanIP = "";
	int lanPort;
	int wanPort;

	public String getLanIP() {
		return lanIP;
	}

	public int getLanPort() {
		return lanPort;
	}

	public String getWanIP() {
		return wanIP;
	}

	public int getWanPort() {
		return wanPort;
	}
}
