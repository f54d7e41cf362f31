/*
 * Immutable record of one device channel's PTZ capabilities. The constructor fills every field, no
 * setters exist, and the only behaviour is a readable dump of the values.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * PTZ capabilities of a device channel: pan/tilt and home position support and the most presets,
 * tracks and cruises it keeps.
 */
public class PTZInfoVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String did;
	private String channel;
	private Boolean ptzSupport;
	private Boolean homeSupport;
	private Integer maxPresetCnt;
	private Integer maxTrackCnt;
	private Integer maxCruiseCnt;

	/**
	 * Arguments are taken in field order: device id, channel, the two support flags, then the
	 * preset, track and cruise limits. Any of them may be null, since all are wrapper types.
	 */
	public PTZInfoVO(String did, String channel, Boolean ptzSupport, Boolean homeSupport, Integer maxPresetCnt,
			Integer maxTrackCnt, Integer maxCruiseCnt) {
		this.did = did;
		this.channel = channel;
		this.ptzSupport = ptzSupport;
		this.homeSupport = homeSupport;
		this.maxPresetCnt = maxPresetCnt;
		this.maxTrackCnt = maxTrackCnt;
		this.maxCruiseCnt = maxCruiseCnt;
	}

	@Override
	public String toString() {
		// Prints each field by name; a null field shows as "null".
		return "PTZInfoVO{did=" + did + ", channel=" + channel + ", ptzSupport=" + ptzSupport + ", homeSupport="
				+ homeSupport + ", maxPresetCnt=" + maxPresetCnt + ", maxTrackCnt=" + maxTrackCnt
				+ ", maxCruiseCnt=" + maxCruiseCnt + "}";
	}
}
