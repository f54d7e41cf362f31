/*
 * Mutable bean with no logic. Until set, every string is null, gid is 0 and selected is false.
 * channel is kept as a string, and selected is only list state, changed through setSelected.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * A device channel that belongs to a group.
 */
public class GroupDeviceVO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * An int that stays 0 until setGid.
	 */
	private int gid;
	private String did;
	private String channel;
	private String alias;
	private String username;
	/**
	 * Stored and returned exactly as set; nothing here checks or converts it.
	 */
	private String pwd;
	private boolean selected;

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
