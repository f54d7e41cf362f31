package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * An alarm message pushed for a device, a row of t_push: alarm type, device, channel, device name,
 * time ("yyyy-MM-dd HH:mm:ss"), code (1 enter, 2 leave) and the running message count.
 */
public class PushVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type;
	private String did;
	private String channel;
	private String name;
	private String time;
	private String code;
	private String count;
	private Boolean selected;

	public PushVO() {
	}

	public PushVO(String type, String did, String channel, String time) {
		this.type = type;
		this.did = did;
		this.channel = channel;
		this.time = time;
	}

	public PushVO(String type, String did, String channel, String name, String time, String code, String count) {
		this(type, did, channel, time);
		this.name = name;
		this.code = code;
		this.count = count;
	}

	public String getType() {
		return type;
	}

	public String getDid() {
		return did;
	}

	public String getChannel() {
		return channel;
	}

	public String getName() {
		return name;
	}

	public String getTime() {
		return time;
	}

	public String getCode() {
		return code;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
