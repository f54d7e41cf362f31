/*
 * Mutable bean with no logic. Until set, strings are null, type is 0 and the three flags are
 * false. channel and lastTime are kept as strings.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A row of the album / playback lists: a device (or one of its channels, in list) with its state.
 */
public class DevListVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String did;
	private String name;
	private String channel;
	private String lastTime;
	private int type;
	private boolean line;
	private boolean validPwd;
	private boolean tooMany;
	/**
	 * Child rows of the same type; null until setList, and getList returns that same reference, so
	 * callers must check for null.
	 */
	private List<DevListVO> list;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isLine() {
		return line;
	}

	public void setLine(boolean line) {
		this.line = line;
	}

	public boolean isValidPwd() {
		return validPwd;
	}

	public void setValidPwd(boolean validPwd) {
		this.validPwd = validPwd;
	}

	public boolean isTooMany() {
		return tooMany;
	}

	public void setTooMany(boolean tooMany) {
		this.tooMany = tooMany;
	}

	public List<DevListVO> getList() {
		return list;
	}

	public void setList(List<DevListVO> list) {
		this.list = list;
	}
}
