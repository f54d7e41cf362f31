package com.welteren.gcd10000.entity;

import com.welteren.gcd10000.core.entity.RecordListVO;

import java.io.Serializable;

/**
 * A recording's span on the playback time line, in seconds of the day, from a record list entry
 * whose times are "HH:mm:ss" (or plain seconds).
 */
public class TimeIntervalVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private long startTime;
	private long endTime;

	public TimeIntervalVO(RecordListVO recordListVO) {
		this.startTime = seconds(recordListVO.getStart_time());
		this.endTime = seconds(recordListVO.getEnd_time());
	}

	private static long seconds(String time) {
		String[] parts = time.trim().split(":");
		long seconds = 0;
		for (String part : parts) {
			seconds = seconds * 60 + Long.parseLong(part.trim());
		}
		return seconds;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
