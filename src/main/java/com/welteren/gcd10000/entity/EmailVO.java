/*
 * Serializable holder for an email alarm configuration, with every setting kept as a String. It
 * can be built empty and filled through setters, or filled at once through the twelve-argument
 * constructor. The class does no parsing or validation; each getter returns exactly what was last
 * stored.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;

public class EmailVO implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable. Changing it makes
	 * them fail to deserialize.
	 */
	private static final long serialVersionUID = -8086117707927855730L;

	private String enable;		 // 是否启用邮件报警
	
	private String host;		// SMTP服务器IP或域名
	
	private String port;		// SMTP服务器端口
	
	private String auth_enable;	// 是否支持认证登录
	
	private String security;	// 认证加密类型
	
	private String sender_addr;	// 发件人地址
	
	private String sender_psw;	// 发件人地址密码
	
	private String receiver_1;	// 收件人地址1
	
	private String receiver_2;	// 收件人地址2
	
	private String receiver_3;	// 收件人地址3
	
	private String attach_snapshot; // 是否需要报警截图
	
	private String interval;	// 邮件间隔时间

	/**
	 * Every field starts as null until its setter is called.
	 */
	public EmailVO() {};
	
	/**
	 * The arguments are positional and all are Strings, so two swapped arguments still compile and
	 * are stored in the wrong fields. The order here matches the field order above.
	 */
	public EmailVO(String enable, String host, String port, String auth_enable, String security, String sender_addr,
			String sender_psw, String receiver_1, String receiver_2, String receiver_3, String attach_snapshot,
			String interval) {
		this.enable = enable;
		this.host = host;
		this.port = port;
		this.auth_enable = auth_enable;
		this.security = security;
		this.sender_addr = sender_addr;
		this.sender_psw = sender_psw;
		this.receiver_1 = receiver_1;
		this.receiver_2 = receiver_2;
		this.receiver_3 = receiver_3;
		this.attach_snapshot = attach_snapshot;
		this.interval = interval;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getAuth_enable() {
		return auth_enable;
	}

	public void setAuth_enable(String auth_enable) {
		this.auth_enable = auth_enable;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getSender_addr() {
		return sender_addr;
	}

	public void setSender_addr(String sender_addr) {
		this.sender_addr = sender_addr;
	}

	public String getSender_psw() {
		// The password is returned as stored, with no transformation in this class.
		return sender_psw;
	}

	public void setSender_psw(String sender_psw) {
		this.sender_psw = sender_psw;
	}

	public String getReceiver_1() {
		return receiver_1;
	}

	public void setReceiver_1(String receiver_1) {
		this.receiver_1 = receiver_1;
	}

	public String getReceiver_2() {
		return receiver_2;
	}

	public void setReceiver_2(String receiver_2) {
		this.receiver_2 = receiver_2;
	}

	public String getReceiver_3() {
		return receiver_3;
	}

	public void setReceiver_3(String receiver_3) {
		this.receiver_3 = receiver_3;
	}

	public String getAttach_snapshot() {
		return attach_snapshot;
	}

	public void setAttach_snapshot(String attach_snapshot) {
		this.attach_snapshot = attach_snapshot;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

}
