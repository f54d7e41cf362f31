package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * An entry of the device's record_list for a day: one recording, its start and end time of day
 * ("HH:mm:ss"). The field names are the entry's JSON keys (FieldUtils.convertBeanByJson).
 */
public class RecordListVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String start_time;
	private String end_time;

	public String getStart_time() {
		return start_time;
	}

	public String getEnd_time() {
		return end_time;
	}
}
