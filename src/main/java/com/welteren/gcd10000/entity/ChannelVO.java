package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * A channel of a device shown in one window of the multi-view screen.
 */
public class ChannelVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String did;
	private int channel;
	private int location;
	private String name;

	public ChannelVO(String did, int channel, int location, String name) {
		this.did = did;
		this.channel = channel;
		this.location = location;
		this.name = name;
	}

	public String getDid() {
		return did;
	}

	public int getChannel() {
		return channel;
	}

	public int getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}
}
