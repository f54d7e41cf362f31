/*
 * Mutable bean with no logic. id and isOnline are ints that default to 0, and the strings stay
 * null until set.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A group of device channels of an account.
 */
public class GroupVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String sn;
	private String account;
	private int isOnline;
	/**
	 * Null until setDevices. getDevices hands back that same reference, so callers must check it
	 * for null before iterating.
	 */
	private List<GroupDeviceVO> devices;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}

	public List<GroupDeviceVO> getDevices() {
		return devices;
	}

	public void setDevices(List<GroupDeviceVO> devices) {
		this.devices = devices;
	}
}
