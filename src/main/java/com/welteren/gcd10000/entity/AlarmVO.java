package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * One entry of the alarm list: its type ("0", "1") and its text.
 */
public class AlarmVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type;
	private String name;

	public AlarmVO(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
