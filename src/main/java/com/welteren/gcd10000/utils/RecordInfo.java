package com.welteren.gcd10000.utils;

import java.io.Serializable;

/**
 * One connection of a device during this run: its local and remote address and when it started
 * and ended (ms).
 */
public class RecordInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String localIp;
	private String remoteIp;
	private long startTime;
	private long endTime;

	public String getLocalIp() {
		return localIp;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
