package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * The logged-in account, a row of t_account: app key, account, password, client id, user id and
 * whether alarm messages are received (null counts as yes).
 */
public class SessionVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String appKey;
	private String account;
	private String password;
	private String cid;
	private String userId;
	private Boolean isAlarm;

	public SessionVO() {
	}

	public SessionVO(String userId) {
		this.userId = userId;
	}

	public SessionVO(String userId, Boolean isAlarm) {
		this.userId = userId;
		this.isAlarm = isAlarm;
	}

	public SessionVO(String appKey, String account, String password, String cid, String userId, boolean isAlarm) {
		this.appKey = appKey;
		this.account = account;
		this.password = password;
		this.cid = cid;
		this.userId = userId;
		this.isAlarm = isAlarm;
	}

	public String getUserId() {
		return userId;
	}

	public Boolean getIsAlarm() {
		return isAlarm;
	}
}
